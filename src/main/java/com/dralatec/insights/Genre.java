package com.dralatec.insights;

// Game genres; the ordinal is the JSON key, so only append new ones.
public enum Genre {
    ACTION,
    ADVENTURE,
    ARCADE,
    BOARD,
    CARD,
    CASINO,
    CASUAL,
    EDUCATIONAL,
    MUSIC,
    PUZZLE,
    RACING,
    ROLE_PLAYING,
    SIMULATION,
    SPORTS,
    STRATEGY,
    TRIVIA,
    WORD
}
