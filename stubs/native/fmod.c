/* Stand-in for the FMOD sound engine library: empty, only loaded by name. */
