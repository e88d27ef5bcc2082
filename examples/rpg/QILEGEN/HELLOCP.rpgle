     C     ADDUP         BEGSR
     C                   EVAL      TOTAL = TOTAL + COUNT * 2
     C                   ENDSR
