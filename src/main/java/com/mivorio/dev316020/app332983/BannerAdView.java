package com.mivorio.dev316020.app332983;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Base for a banner ad that is inflated into a ViewStub or added to a layout. Subclasses supply
 * the ids and decide success in onViewInflated.
 */
public abstract class BannerAdView {
    boolean loaded = false;
    AdFallbackHandler adView;
    
    protected abstract int getStubId();

    protected abstract int getLayoutId();
    
    protected abstract boolean onViewInflated(View view);
    
    /**
     * Returns null when disabled or given no inflater. The result of onViewInflated is ignored
     * here.
     */
    public View inflateView(LayoutInflater inflater) {
        int adViewId = getLayoutId();
       
        View view = null;
        if(isEnabled() &&
           inflater != null) {
            // With a null parent, the root element's layout params are not applied.
            view = inflater.inflate(adViewId, null);
           
            if(view != null) {
                onViewInflated(view);
            }
        }

        return view;
    }
    
    protected abstract boolean isEnabled();
    
    public boolean showIn(Activity activity) {
       boolean success = false;
       if(isEnabled() &&
          activity != null) {
            ViewStub stub = (ViewStub) activity.findViewById(getStubId());
            if(activity != null &&
               stub != null) {
               // 50dp in pixels, rounded. At density 2.0: 50 * 2.0 + 0.5 = 100.5, which becomes
               // 100.
               int minAdHeight = 0;
               // When ads can't be shown, nothing is inflated and the stub is hidden below.
               if(AdPreferences.canShowAds(activity)) {
                   float mDensity = activity != null ? activity.getResources().getDisplayMetrics().density : 1;
                   minAdHeight = (int) (50.0f * mDensity + 0.5f);
				   
                   stub.setLayoutResource(getLayoutId());
                   // With View.NO_ID the inflated view keeps the id from its own layout.
                   stub.setInflatedId(View.NO_ID);
                   View view = stub.inflate();
                   if(view != null) {
                      if(minAdHeight > 0) {
                            view.setMinimumHeight(minAdHeight);
                      }
                      success = onViewInflated(view);
                   }
               }

                // Only make space for the ad if the view requested was successfully inflated
                if(success == false) {
                   // Collapses the stub so no empty space is reserved for the ad.
                   stub.setVisibility(View.GONE);
                }
            } else {
                // stub is null
                success = false;
            }
       } else {
           // we are disabled or no activity context
           success = false;
       }

       return success;
   }

    /**
     * @param activity to show from
     * @param layout to show within
     * @param inAnimation 
     * @return true if successful
     */
    public boolean showAnimated(Activity activity, ViewGroup layout, final AdLayoutParams inAnimation) {
        // Success only means the view was inflated and added. Animation is optional.
        boolean				success		= false;
		
        if(activity != null &&
           layout != null) {
    		View view = inflateView(activity.getLayoutInflater());
			
            if(view != null) {
                layout.addView(view);
				
                // A null inAnimation throws NullPointerException here, after the view was already
                // added.
                switch(inAnimation) {
                    case DOWN: {
                        // Setup animation for sliding down ad only if allowed
                        if(AdAnimationPreferences.isAnimationEnabled(activity)) {
                            // This Handler is bound to the calling thread's Looper.
                            Handler mHandler = new Handler();

                            // Moves the ad by its own full height downward.
                            TranslateAnimation mSlideDnAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0.0f,
                              Animation.RELATIVE_TO_SELF,0.0f,
                                Animation.RELATIVE_TO_SELF,0.0f,
                                Animation.RELATIVE_TO_SELF,1.0f);
                            mSlideDnAnimation.setDuration(500);
                            mSlideDnAnimation.setInterpolator(new AccelerateInterpolator(1));

                            mSlideDnAnimation.setAnimationListener(new SlideOutListener(view));
                            final Animation animationSlideDn = mSlideDnAnimation;
                            // The slide begins 20000 ms after the view is added.
                            mHandler.postDelayed(new DelayedAnimationStarter(view, animationSlideDn), 20000);
                        }
                    }
                    break;
                    case UP: {
                        // Setup animation for sliding up ad only if allowed
                        if(AdAnimationPreferences.isAnimationEnabled(activity)) {
                            Handler mHandler = new Handler();

                            // Same as DOWN, but moves the ad by its own height upward.
                            TranslateAnimation mSlideUpAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0.0f,
                              Animation.RELATIVE_TO_SELF,0.0f,
                                Animation.RELATIVE_TO_SELF,0.0f,
                                Animation.RELATIVE_TO_SELF,-1.0f);
                            mSlideUpAnimation.setDuration(500);
                            mSlideUpAnimation.setInterpolator(new AccelerateInterpolator(1));

                            mSlideUpAnimation.setAnimationListener(new SlideOutListener(view));
                            final Animation animationSlideUp = mSlideUpAnimation;
                            mHandler.postDelayed(new DelayedAnimationStarter(view, animationSlideUp), 20000);
                        }
                    }
                    break;
                    default:
				        break;
                }
                success = true;
            } else {
                // ad view is null
                success = false;
            }
        } else {
            // layout is null
            success = false;
        }

        return success;
    }
    
    protected void onDestroy(Activity activity) {}
    
    protected void onShow(Activity activity) {}

    protected void onHide(Activity activity) {}
}
