     D NCALLS          S              5  0
     C     *ENTRY        PLIST
     C                   PARM                    A                 5 0
     C                   PARM                    B                 5 0
     C                   PARM                    C                 5 0
     C                   EVAL      C = A + B
     C                   EVAL      NCALLS = NCALLS + 1
     C     NCALLS        DSPLY
     C                   RETURN
