     D£SQLD_FUNFU      S             10
     D£SQLD_FUNME      S             10
     D£SQLDSTRING      S            200
     D£SQLDTABLE       S             20
     D£SQLD35          S              1
     D£SQLDCOD         S              4
     DTABLE            S             20
     DQUERY            S            100
     DROWS             S            200
     C     *ENTRY        PLIST
     C                   PARM                    TABLE
     C                   PARM                    QUERY
     C                   PARM                    ROWS
     C                   EVAL      £SQLDTABLE = TABLE
     C                   EVAL      £SQLDSTRING = QUERY
     C                   EVAL      £SQLD_FUNFU = 'OPEN'
     C                   EXSR      SQLD
     C                   EVAL      £SQLD_FUNFU = 'NXTREC'
     C                   EVAL      £SQLD_FUNME = 'MAT'
     C                   EXSR      SQLD
     C                   DOW       £SQLDCOD <> '100' AND £SQLD35 = '0'
     C                   EVAL      ROWS = %TRIM(ROWS) + %TRIM(£SQLDSTRING) + ';'
     C                   EXSR      SQLD
     C                   ENDDO
     C                   EVAL      £SQLD_FUNFU = 'CLOSE'
     C                   EXSR      SQLD
     C                   SETON                                        LR
     C     SQLD          BEGSR
     C                   CALL      'B£SQLD01'
     C                   PARM                    £SQLD_FUNFU
     C                   PARM                    £SQLD_FUNME
     C                   PARM                    £SQLDSTRING
     C                   PARM                    £SQLDTABLE
     C                   PARM                    £SQLD35
     C                   PARM                    £SQLDCOD
     C                   ENDSR
