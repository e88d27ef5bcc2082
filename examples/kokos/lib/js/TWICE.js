// Doubles N.
params.put('N', String(Number(params.get('N')) * 2))
