     D NAME            S             10    INZ('World')
     D TOTAL           S              5  0
     D COUNT           S              3  0
     D MSG             S             30
     D RESULT          DS
     D  RESLABEL               1      6
     D  RESVALUE               7     11  0
     C     *ENTRY        PLIST
     C                   PARM                    NAME
     C                   PARM                    TOTAL
     C                   EVAL      MSG = 'Hello ' + %TRIM(NAME)
     C     MSG           DSPLY
     C                   EVAL      COUNT = 0
     C                   DOW       COUNT < 3
     C                   EVAL      COUNT = COUNT + 1
     C                   EXSR      ADDUP
     C                   ENDDO
     C     TOTAL         DSPLY
     C                   CALL      'SUMPGM'
     C                   PARM                    TOTAL
     C                   PARM      100           COUNT
     C                   PARM                    RESVALUE
     C                   IF        RESVALUE > 100 AND NAME <> *BLANKS
     C                   EVAL      RESLABEL = 'BIG'
     C                   ELSE
     C                   EVAL      RESLABEL = 'SMALL'
     C                   ENDIF
     C     RESULT        DSPLY
     C                   SETON                                        LR
     C                   RETURN
      /COPY QILEGEN,HELLOCP
