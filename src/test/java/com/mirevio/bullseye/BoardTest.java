/*
 * Checks the dart boards of rounds 1 to 3 through getDartSegment and m_BoardRadii: segment
 * numbering by angle, ring numbering by distance from the centre, and a miss past the last ring.
 * It also checks that round 2 shows all four answer choices and places the correct one on every
 * button. Hit points are built from an angle and a distance.
 */
package com.mirevio.bullseye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The boards' hit geometry and the answer shuffle; same sandbox settings as Round1Test. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = { "com.mirevio.bullseye.Gameplay", "com.mirevio.bullseye.DartHolderLayout" })
public class BoardTest
{
	@Test
	public void boardsNumberSegmentsClockwiseFromTwelveAndRingsOutwardToAMiss()
	{
		Screens.startGame(1);
		checkBoard(Screens.open(GameplayRound1Activity.class), 10, 4, true);
		checkBoard(Screens.open(GameplayRound2Activity.class), 20, 6, true);
		// Round 3 has 24 segments and 2 rings, and its segment 0 starts at twelve o'clock instead
		// of being centred on it.
		checkBoard(Screens.open(GameplayRound3Activity.class), 24, 2, false);
	}

	private static void checkBoard(GameplayActivity a, int segments, int rings, boolean centredOnTwelve)
	{
		assertEquals(segments, a.m_NumBoardSegments);
		assertEquals(rings, a.m_BoardRadii.length);
		// The exact centre lands in segment 0 and in the innermost ring, 0.
		GameplayActivity.DartSegment centre = a.getDartSegment(segments, a.m_BoardRadii, 0, 0);
		assertEquals(0, centre.segment);
		assertEquals(0, centre.subSegment);
		// m_BoardRadii holds ring widths, not outer radii: the outer edges are running sums, so
		// radii[0] + radii[1] / 2 is halfway across ring 1.
		float middle = a.m_BoardRadii[0] + a.m_BoardRadii[1] / 2;
		// Samples 5, 50 and 95 percent of the way through each segment. On the 10-segment board
		// centred on twelve, segment 0 spans -18 to 18 degrees, so it is tested at -16.2, 0 and
		// 16.2.
		for( int s = 0 ; s < segments ; s++ )
			for( double f : new double[] { 0.05, 0.5, 0.95 } )
				assertHit(a, (s + f - (centredOnTwelve ? 0.5 : 0)) * 360 / segments, middle, s, 1);
		float edge = 0;
		for( int ring = 0 ; ring < rings ; ring++ )
		{
			edge += a.m_BoardRadii[ring];
			// A hundredth inside an edge is still that ring, and a hundredth outside is the next
			// ring; passing segment -1 skips the segment check.
			assertHit(a, 100, edge - 0.01f, -1, ring);
			assertHit(a, 100, edge + 0.01f, -1, ring + 1);
		}
		// Three times the outermost edge gives a subSegment equal to the ring count, which is the
		// value for a miss.
		assertHit(a, 200, edge * 3, -1, rings);
	}

	private static void assertHit(GameplayActivity a, double degrees, float distance, int segment, int ring)
	{
		double r = Math.toRadians(degrees);
		// Using x = d sin and y = -d cos puts 0 degrees straight up on a screen whose y grows
		// downward, and turns angles clockwise: 90 degrees points along +x.
		GameplayActivity.DartSegment hit = a.getDartSegment(a.m_NumBoardSegments, a.m_BoardRadii, (float)(distance * Math.sin(r)), (float)(-distance * Math.cos(r)));
		String at = a.getClass().getSimpleName() + " at " + degrees + " deg, " + distance;
		if( segment >= 0 )
			assertEquals(at, segment, hit.segment);
		assertEquals(at, ring, hit.subSegment);
	}

	@Test
	public void answersAreShuffledOntoEveryButton()
	{
		Screens.startGame(1);
		GameplayRound2Activity a = Screens.open(GameplayRound2Activity.class);
		// A fixed seed makes the answer shuffle the same on every run.
		GameRandom.seed("0f8fad5b-d9cb-469f-a165-70867728950e");
		Set<Integer> correctOn = new HashSet<>();
		GameQuestion question = null;
		for( int n = 0 ; n < 24 ; n++ )
		{
			// Passes the previous question so that each call gives the next one.
			question = BullseyeApplication.g_App.gameState.nextRound2Question(question);
			a.showQuestion(question, null, 10);
			Set<Object> shown = new HashSet<>();
			for( int i = 0 ; i < 4 ; i++ )
			{
				String text = ((Button)a.findViewById(new int[] { R.id.answerButton1, R.id.answerButton2, R.id.answerButton3, R.id.answerButton4 }[i])).getText().toString();
				shown.add(text);
				if( text.equals(question.questionInfo.get("Correct Answer")) )
					correctOn.add(i);
			}
			// The four answers, one correct and three incorrect, must each appear across the
			// buttons.
			assertEquals(new HashSet<>(Arrays.asList(question.questionInfo.get("Correct Answer"), question.questionInfo.get("Incorrect Answer 1"),
					question.questionInfo.get("Incorrect Answer 2"), question.questionInfo.get("Incorrect Answer 3"))), shown);
		}
		// Over 24 questions, the correct answer must have landed on each of the four buttons.
		assertEquals(4, correctOn.size());
	}
}
