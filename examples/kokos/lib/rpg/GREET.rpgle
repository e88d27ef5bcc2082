     D£UIBK1           S             30
     D£JAXCP           S            100
     DMSG              S             60
     C     *ENTRY        PLIST
     C                   PARM                    £UIBK1
     C                   EVAL      MSG = 'Hello ' + %TRIM(£UIBK1) + ' from RPG'
     C                   EVAL      £JAXCP = '<UiTelbetix><Griglia>'
     C                   EXSR      JAXADD
     C                   EVAL      £JAXCP = '<Colonna Cod="GREETING"/>'
     C                   EXSR      JAXADD
     C                   EVAL      £JAXCP = '</Griglia><Righe>'
     C                   EXSR      JAXADD
     C                   EVAL      £JAXCP = '<Riga Fld="' + %TRIM(MSG) + '"/>'
     C                   EXSR      JAXADD
     C                   EVAL      £JAXCP = '</Righe></UiTelbetix>'
     C                   EXSR      JAXADD
     C                   SETON                                        LR
     C     JAXADD        BEGSR
     C                   CALL      '£JAX_ADD'
     C                   PARM                    £JAXCP
     C                   ENDSR
