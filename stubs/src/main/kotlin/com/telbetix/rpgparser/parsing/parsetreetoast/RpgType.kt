// Stand-in for the RPG interpreter (com.telbetix.rpgparser), which no registry serves: numeric storage kinds.
package com.telbetix.rpgparser.parsing.parsetreetoast

enum class RpgType { ZONED, PACKED }
