/*
 * Collects a one-to-five star rating from either five star images or a RatingBar, and stores the
 * value in rating and whether one was chosen in rated. The rate button forwards to the rate
 * listener only once rated is true. Its background switches between the rate and cancel drawables
 * to match.
 */
package com.belnenor.pangousa.ui.popups;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.utils.ImageUtils;

public class RateUsPopup extends FrameLayout implements View.OnClickListener {
	private ImageView[] stars = new ImageView[5];
	private int rating;
	private boolean rated;

	private Drawable fullStar, emptyStar;

	private Button rateButton;
	private OnClickListener rateListener;

	private RatingBar ratingBar;

	public RateUsPopup(Context context) {
		super(context);

		inflate(context, R.layout.dialog_rate_us, this);

		stars[0] = (ImageView) findViewById(R.id.star1);
		stars[1] = (ImageView) findViewById(R.id.star2);
		stars[2] = (ImageView) findViewById(R.id.star3);
		stars[3] = (ImageView) findViewById(R.id.star4);
		stars[4] = (ImageView) findViewById(R.id.star5);

		for (ImageView star : stars)
			star.setOnClickListener(this);

		rateButton = (Button) findViewById(R.id.rateButton);
		rateButton.setOnClickListener(this);

		emptyStar = context.getResources().getDrawable(R.drawable.grey_star_no_fill);
		fullStar = context.getResources().getDrawable(R.drawable.stared);

		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// Fractional ratings are truncated, so 3.5 stores 3, and a rating of 0 clears
				// rated; the star images are not updated from here.
				setRated(rating > 0);
				RateUsPopup.this.rating = (int) rating;
			}
		});
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.star1:
		case R.id.star2:
		case R.id.star3:
		case R.id.star4:
		case R.id.star5:
			// Stars before the clicked one are filled and those after it are emptied: clicking
			// stars[2] gives rating 3, with stars 0 to 2 full and stars 3 and 4 empty.
			boolean empty = false;
			for (int i = 0; i < stars.length; i++) {
				ImageView star = stars[i];
				if (v != star) {
					star.setImageDrawable(empty ? emptyStar : fullStar);
				} else {
					empty = true;
					rating = i + 1;
					star.setImageDrawable(fullStar);
				}

			}
			setRated(true);
			break;
		case R.id.rateButton:
			// Clicks are ignored until a rating exists.
			if (rated) {
				if (rateListener != null)
					rateListener.onClick(rateButton);
			}
			break;
		}
	}

	private void setRated(boolean rated) {
		this.rated = rated;
		ImageUtils.setBackgroundDrawable(rateButton, rated ? R.drawable.rate : R.drawable.cancel_btn);
	}

	public void setRateListener(OnClickListener l) {
		rateListener = l;
	}

	public void setNoThanksListener(OnClickListener l) {
		findViewById(R.id.noThanks).setOnClickListener(l);
	}

	public int getRating() {
		return this.rating;
	}
}
