     DN                S              5  0
     C     *ENTRY        PLIST
     C                   PARM                    N
     C                   EVAL      N = N + 1
     C                   SETON                                        LR
