     D X               S              5  0
     C                   EVAL      X = 1
     C                   MOVEX     X             Y
     C                   EVAL      X = X + UNKNOWN
     C                   SETON                                        LR
