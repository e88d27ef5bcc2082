     D£INZFU           S             10
     D£INZME           S             10
     D£INZCO           S             10
     D£INZDS           DS
     D £UDSMG                223    230  0
     D £INZUA                298    307
     DUSER             S             10
     DTODAY            S              8  0
     C     *ENTRY        PLIST
     C                   PARM                    USER
     C                   PARM                    TODAY
     C                   CALL      'B£INZ0'
     C                   PARM                    £INZFU
     C                   PARM                    £INZME
     C                   PARM                    £INZDS
     C                   PARM                    £INZCO
     C                   EVAL      USER = £INZUA
     C                   EVAL      TODAY = £UDSMG
     C                   SETON                                        LR
