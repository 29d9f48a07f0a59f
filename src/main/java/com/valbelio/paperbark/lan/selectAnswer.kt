package com.valbelio.paperbark.lan

// Identity: the answer is passed on unchanged when it wins the race.
internal fun <T> selectAnswer(value: T): T = value
