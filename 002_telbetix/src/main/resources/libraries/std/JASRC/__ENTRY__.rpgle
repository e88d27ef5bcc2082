      /COPY QILEGEN,£UIBDS
     C     *ENTRY        PLIST
     C                   PARM                    £UIBDS
     C                   SETON                                        LR
