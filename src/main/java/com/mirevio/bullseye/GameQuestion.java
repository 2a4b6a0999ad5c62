package com.mirevio.bullseye;

import java.util.Map;

//
// Holds the info map of a question, for either round.
//
public class GameQuestion {
    public Map questionInfo;
}
