// The HELLO service: greets the name given as the key of the FUN's first object.
'<UiTelbetix><Griglia><Colonna Cod="GREETING" Txt="Greeting" Lun="40" IO="O"/></Griglia>' +
'<Righe><Riga Fld="Hello ' + params.get('£UIBK1') + ' from JS"/></Righe></UiTelbetix>'
