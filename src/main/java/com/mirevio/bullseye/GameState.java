/*
 * Holds the state of one match: lives, scores, darts per round, prizes and question lists. It also
 * sets the question order when a game starts. startNewGame resets the counters, seeds GameRandom
 * from the stored UUID and orders both lists. Online it uses GameRandom alone so both devices get
 * the same order; offline it uses java.util.Random with a saved round 2 seed. It then turns round
 * 2 maps into Round2Question objects and groups round 1 questions by category. round1Questions,
 * round2Questions and isOnlineGame must be set before it runs, and the next-question methods then
 * step through the lists in a loop.
 */
package com.mirevio.bullseye;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class GameState {
    /**
     * round2Time is reset to this value for every new game.
     */
    public static final float k_Round2Time = 90.0f;
    
    public int currentPlayer;
    public int player1Lives;
    public String player1Name;
    public int player1Score;
    public int player2Lives;
    public String player2Name;
    public int player2Score;
    public int round2Darts;
    
    public boolean choseGamble;
    public List round1Questions;
    public List round2Questions;
    public List hitRound1Segments;
    public List hitRound3Segments;
    public List player1Prizes;
    public List<Integer> player1PrizeIndices;
    public List player2Prizes;
    public List<Integer> player2PrizeIndices;
    
    public int round2Score;
    public List round1Topics;
    public Map round1CategoryQuestions; // Round 1 questions grouped by category
    public int numPlayers;
    
    public boolean isOnlineGame;
    
    public boolean isPlayer2;
    public boolean player2PlayedRound2;
    public boolean shouldQuitOnOnlineError;
    
    public int round3Player1Darts;
    public int round3Player2Darts;
    public int round4Darts;
    
    public int round4Score;
    public float round2Time;
    
    /**
     * round2Questions must not be empty, because get(0) is read without a size check.
     */
    public void startNewGame() {
        shouldQuitOnOnlineError = true;
        round4Darts = 0;
        round2Darts = 0;
        round3Player1Darts = 0;
        round3Player2Darts = 0;
        currentPlayer = 0;
        player1Lives = 3;
        player2Lives = 3;
        player1Score = 0;
        player2Score = 0;
        round2Time = k_Round2Time;
        player2PlayedRound2 = false;
        round2Score = 0;
        round4Score = 0;
        choseGamble = false;
        hitRound1Segments = new ArrayList();
        hitRound3Segments = new ArrayList();
        player1Prizes = new ArrayList();
        player1PrizeIndices = new ArrayList<Integer>();
        player2Prizes = new ArrayList();
        player2PrizeIndices = new ArrayList<Integer>();
        // When no UUID is stored, a random one is used for seeding this time but is not saved.
        String uuid = BullseyeApplication.getSharedPrefs().getString("UUID",
                UUID.randomUUID().toString());
        GameRandom.seed(uuid);
        if (isOnlineGame) {
            // In online, we randomize using our own random number generator,
            // so the order of the questions shown are the same between both devices.
            // The seed is based on the UUID we share between devices.
            for (int i = 0; i < round1Questions.size(); i++) {
                // Each position is swapped with a different index drawn from GameRandom. The
                // 0xFFFFFFFFL mask gives a non-negative long, so the remainder falls in 0..size-1;
                // for example, a masked value of 17 with size 5 gives index 2. Both devices must
                // draw in the same order, so round 1 is shuffled before round 2.
                int swap = i;
                while (swap == i) swap = (int) ((GameRandom.gameRandom() & 0xFFFFFFFFL) % round1Questions.size());
                Collections.swap(round1Questions, i, swap);
            }
            for (int i = 0; i < round2Questions.size(); i++) {
                int swap = i;
                while (swap == i) swap = (int) ((GameRandom.gameRandom() & 0xFFFFFFFFL) % round2Questions.size());
                Collections.swap(round2Questions, i, swap);
            }
        } else {
            // GameRandom was just seeded from the UUID, so the round 1 order depends on that UUID.
            int shuffleSeed = GameRandom.gameRandom();
            Random generator = new Random(shuffleSeed);
            Collections.shuffle(round1Questions, generator);
            
            // Offline, reusing the stored Round2Seed keeps round 2 order stable between games so
            // LastRound2QuestionIndex stays meaningful; a list kept from the last game is already
            // in that order.
            shuffleSeed = BullseyeApplication.getSharedPrefs().getInt("Round2Seed", GameRandom.gameRandom());
            generator = new Random(shuffleSeed);
            // Only a list that still holds raw maps is shuffled. A list already turned into
            // Round2Question objects keeps its order.
            if (round2Questions.get(0) instanceof Map) Collections.shuffle(round2Questions, generator);
            
            SharedPreferences.Editor prefsEditor = BullseyeApplication.getSharedPrefs().edit();
            prefsEditor.putInt("Round2Seed", shuffleSeed);
            prefsEditor.commit();
        }

        // Each leading map is moved to the end as a Round2Question until the front element is no
        // longer a map. This converts every element once and keeps the order; for example, maps
        // A,B,C become A',B',C'.
        while (round2Questions.get(0) instanceof Map) {
            Round2Question qt = new Round2Question((Map) round2Questions.remove(0));
            round2Questions.add(qt);
        }
        
        // Set up Round 1 questions
        round1CategoryQuestions = new HashMap();
        // Questions are added to each category in shuffled order, so each category's list keeps
        // that order.
        for (Object qt : round1Questions) {
            Map map = (Map)qt;
            String category = (String)map.get("Category");
            if (!round1CategoryQuestions.containsKey(category)) round1CategoryQuestions.put(category, new ArrayList());
            ((ArrayList)round1CategoryQuestions.get(category)).add(qt);
        }

        player1Score = 0;
        player2Score = 0;
        
        BullseyeApplication.getSharedPrefs().edit().putInt("NumCorrectQuestionsAnswered", 0).commit();
    }

    /**
     * currentPlayer decides which player loses the life. The whole call stack is then logged.
     */
    public void loseLife() {
        if (currentPlayer == 0) {
            player1Lives--;
            Log.d(getClass().getPackage().getName(), "Player 1 lost a life");
        }
        else {
            player2Lives--;
            Log.d(getClass().getPackage().getName(), "Player 2 lost a life");
        }
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        for (StackTraceElement st : stackTraceElements) {
            Log.d(getClass().getPackage().getName(), st.toString());
        }
        
    }
                
    //
    // Will replace oldQuestion (if specified), or just pick the "next" question in the category
    //
    public GameQuestion nextRound1Question(String category, GameQuestion oldQuestion) {
        // The category must already exist in the map. indexOf compares maps by content; if the old
        // question is absent it returns -1, and the next index becomes 0. With 4 questions, index
        // 3 goes back to 0.
        List allQuestions = (List)round1CategoryQuestions.get(category);
        int index = -1;
        if (oldQuestion != null) index = allQuestions.indexOf(oldQuestion.questionInfo);
        index = (index + 1) % allQuestions.size();

        GameQuestion question = new GameQuestion();
        question.questionInfo = (Map)allQuestions.get(index);
        return question;
    }

    //
    // Get the next Round 2 question, or a different Round 2 question if one was specified
    //
    public GameQuestion nextRound2Question(GameQuestion oldQuestion) {
        int index = -1;
        if (oldQuestion != null) {
            // The old question is wrapped as a Round2Question so indexOf can match it by its
            // Question text alone.
            Round2Question questionObj = new Round2Question(oldQuestion.questionInfo);
            index = round2Questions.indexOf(questionObj);
        } else if (isOnlineGame == false) {
            // With no old question, offline play resumes after the saved index, so consecutive
            // games keep moving through the same order.
            index = BullseyeApplication.getSharedPrefs().getInt("LastRound2QuestionIndex", -1);
        }
        
        int nextIndex = (index + 1) % round2Questions.size();
        
        if (!isOnlineGame) {
            SharedPreferences.Editor prefsEditor = BullseyeApplication.getSharedPrefs().edit();
            // nextIndex is smaller than index only when the walk wraps; for example, with 5
            // questions index 4 gives nextIndex 0. The list is then reshuffled with the saved
            // seed. A starting index of -1 gives 0 and does not count as a wrap.
            if (index > nextIndex) {
                int shuffleSeed = BullseyeApplication.getSharedPrefs().getInt("Round2Seed", GameRandom.gameRandom());
                Random generator = new Random(shuffleSeed);
                Collections.shuffle(round2Questions, generator);
                prefsEditor.putInt("Round2Seed", shuffleSeed);
            }
            
            prefsEditor.putInt("LastRound2QuestionIndex", nextIndex);
            prefsEditor.commit();
        }
        
        GameQuestion question = new GameQuestion();
        question.questionInfo = ((Round2Question)round2Questions.get(nextIndex)).toMap();
        return question;
    }

    public boolean isOurTurn() {
        // True for a single-player game, an offline game, or when currentPlayer matches this
        // device's side. For example, isPlayer2 with currentPlayer 1 gives true.
        return  (this.numPlayers == 1 ||
                !BullseyeApplication.g_App.isOnline() ||
                (this.currentPlayer == 0 && !this.isPlayer2) ||
                (this.currentPlayer == 1 && this.isPlayer2));
    }

    /**
     * Holds a round 2 question and its four answers under the same keys as the source map, so
     * toMap rebuilds a map with those keys.
     */
    public class Round2Question {
        String Question;
        String CorrectAnswer;
        String IncorrectAnswer1;
        String IncorrectAnswer2;
        String IncorrectAnswer3;
        
        public Round2Question(Map<String, String> info) {
            Question = info.get("Question");
            CorrectAnswer = info.get("Correct Answer");
            IncorrectAnswer1 = info.get("Incorrect Answer 1");
            IncorrectAnswer2 = info.get("Incorrect Answer 2");
            IncorrectAnswer3 = info.get("Incorrect Answer 3");
        }
        
        public Map<String, String> toMap() {
            Map<String, String> returnMap = new HashMap<String, String>();
            returnMap.put("Question", Question);
            returnMap.put("Correct Answer", CorrectAnswer);
            returnMap.put("Incorrect Answer 1", IncorrectAnswer1);
            returnMap.put("Incorrect Answer 2", IncorrectAnswer2);
            returnMap.put("Incorrect Answer 3", IncorrectAnswer3);
            return returnMap;
        }
        
        @Override
        public boolean equals(Object o) {
            boolean result;
            if(o instanceof Round2Question) {
                Round2Question t = (Round2Question) o;
                // Equality checks only the question text, so two entries with different answers
                // but the same question count as equal.
                result = t.Question.equals(Question);
            } else {
                // Any other object, such as a map, falls back to Object.equals, which compares
                // identity.
                result =  super.equals(o);
            }
            return result;
        }
    }
}
