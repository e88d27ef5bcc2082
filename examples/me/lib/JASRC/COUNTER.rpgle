     DNCALLS           S              5  0
     DWHO              S             10
     DCOUNT            S              5  0
     DGREETING         S             30
     C     *ENTRY        PLIST
     C                   PARM                    WHO
     C                   PARM                    COUNT
     C                   PARM                    GREETING
     C                   CALL      'ADDONE'
     C                   PARM                    NCALLS
     C                   EVAL      COUNT = NCALLS
     C                   EVAL      GREETING = 'Hello ' + %TRIM(WHO)
     C                   CALL      'JAXMSG'
     C                   PARM                    GREETING
     C                   RETURN
