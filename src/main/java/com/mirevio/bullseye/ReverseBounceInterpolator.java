/*
 * Maps animation progress to a sine overshoot peaking at 1.25, then blends toward 1.0; the
 * reversed form runs the curve backwards, from 1 down to 0.
 */
package com.mirevio.bullseye;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

public class ReverseBounceInterpolator implements Interpolator
{
	float k_Bounce = 1.25f;
	float k_NumBounces = 3.0f;
	
	boolean m_bIsReversed;
	
	public ReverseBounceInterpolator(Context context, AttributeSet attrs)
	{
	}
	
	public ReverseBounceInterpolator( boolean bIsReversed )
	{
		m_bIsReversed = bIsReversed;
		if( bIsReversed )
			k_NumBounces = 1.0f;
		else
			k_NumBounces = 2.0f;
	}

	@Override
	public float getInterpolation(float delta)
	{
		if( m_bIsReversed )
			delta = 1.0f - delta;
		
		// Peak of the first sine arch: with two bounces 0.25, reversed 0.5, and 1/6 from the XML
		// constructor, which keeps three bounces.
		float hitAtPt = 0.5f / k_NumBounces;
		
		float y = (float)Math.sin( delta * Math.PI * k_NumBounces ) * k_Bounce;

		if( delta < hitAtPt )
		{
		}
		else
		{
			float t1 = (delta - hitAtPt) / (1.0f - hitAtPt);
			float t1b = (float)Math.sin( t1 * Math.PI * 0.5 );
			if( t1b > 0.1 )
				t1b = (float)Math.sqrt(t1b);
			y = y * (1.0f - t1b) + t1b;
		}
			
		return y;
	}

}
