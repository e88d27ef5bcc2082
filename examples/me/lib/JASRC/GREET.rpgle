     D£UIBDS           DS
     D £UIBPG                  1     10
     D £UIBFU                 11     20
     D £UIBME                 21     30
     D £UIBT1                 31     32
     D £UIBP1                 33     42
     D £UIBK1                 43     57
     DMSG              S            100
     C     *ENTRY        PLIST
     C                   PARM                    £UIBDS
     C                   EVAL      MSG = %TRIM(£UIBPG) + ';' + %TRIM(£UIBFU)
     C                   EVAL      MSG = %TRIM(MSG) + ';' + %TRIM(£UIBME)
     C                   EVAL      MSG = %TRIM(MSG) + ' ' + %TRIM(£UIBT1)
     C                   EVAL      MSG = %TRIM(MSG) + ';' + %TRIM(£UIBP1)
     C                   EVAL      MSG = %TRIM(MSG) + ';' + %TRIM(£UIBK1)
     C     MSG           DSPLY
     C                   CALL      'JAXMSG'
     C                   PARM                    MSG
     C                   SETON                                        LR
