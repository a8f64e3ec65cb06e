package com.dratatro.jedonnemonavis.model;

import static org.junit.Assert.assertEquals;

import com.dratatro.jedonnemonavis.model.object.Feedback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	@Test
	public void toJSONSendsTheTypeAsTextAndTheLocationOnlyWithAFix() {
		Feedback feedback = new Feedback();
		feedback.commentType = Feedback.COMMENT_TYPE_BAD;
		assertEquals("{\"comment-type\":\"2\",\"message\":\"\"}", feedback.toJSON());
		feedback.message = "Trop \"salé\"";
		feedback.latitude = 45.5;
		feedback.longitude = -1.25;
		assertEquals("{\"comment-type\":\"2\",\"message\":\"Trop \\\"salé\\\"\",\"location\":{\"latitude\":45.5,\"longitude\":-1.25}}",
				feedback.toJSON());
	}
}
