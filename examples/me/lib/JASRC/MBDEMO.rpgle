     C     'HELLO'       DSPLY
     C                   RETURN
