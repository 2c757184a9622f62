/*
 * Base for banner ads, where subclasses supply the layout to inflate, the ViewStub to replace,
 * whether the ad is enabled, and handling of the inflated view. showIn swaps a stub in an Activity
 * for the ad layout and hides the stub when that fails. showAnimated inflates the layout without a
 * parent, appends it to a given ViewGroup and may schedule a delayed slide-out. Both paths pass
 * the new view to onViewInflated, and isEnabled gates every inflation.
 */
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

public abstract class BannerAdView {
    boolean loaded = false;
    AdFallbackHandler adView;
    
    protected abstract int getStubId();

    protected abstract int getLayoutId();
    
    /**
     * Receives each freshly inflated ad view; its result decides success in showIn, while
     * inflateView, and so showAnimated, ignore it.
     */
    protected abstract boolean onViewInflated(View view);
    
    /**
     * Returns null when disabled or when no inflater is given; inflating with a null parent means
     * the root's layout params are not applied to any container.
     */
    public View inflateView(LayoutInflater inflater) {
        int layoutId = getLayoutId();
       
        View view = null;
        if(isEnabled() &&
           inflater != null) {
            view = inflater.inflate(layoutId, null);
           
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
               int minAdHeight = 0;
               // Ad space is only inflated when AdPreferences allows ads; otherwise success stays
               // false and the stub is hidden below.
               if(AdPreferences.canShowAds(activity)) {
                   float density = activity != null ? activity.getResources().getDisplayMetrics().density : 1;
                   // Converts 50 dp to pixels, rounding to nearest: at density 2.0, 50*2+0.5 =
                   // 100.5 truncates to 100 px; at 1.5 it gives 75.5, so 75 px.
                   minAdHeight = (int) (50.0f * density + 0.5f);
				   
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
        boolean				success		= false;
		
        if(activity != null &&
           layout != null) {
    		View view = inflateView(activity.getLayoutInflater());
			
            if(view != null) {
                layout.addView(view);
				
                // inAnimation must not be null, since a switch on an enum dereferences it; values
                // other than DOWN and UP leave the view in place.
                switch(inAnimation) {
                    case DOWN: {
                        // Setup animation for sliding down ad only if allowed
                        if(AdAnimationPreferences.isAnimationEnabled(activity)) {
                            // A Handler created here binds to the calling thread's Looper, so
                            // showAnimated must run on a thread that has one, normally the UI
                            // thread.
                            Handler handler = new Handler();

                            // Moves the view down by its own full height (toY 1.0 relative to
                            // self) with X fixed, over 500 ms with an accelerating curve.
                            TranslateAnimation slideDownAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0.0f,
                              Animation.RELATIVE_TO_SELF,0.0f,
                                Animation.RELATIVE_TO_SELF,0.0f,
                                Animation.RELATIVE_TO_SELF,1.0f);
                            slideDownAnimation.setDuration(500);
                            slideDownAnimation.setInterpolator(new AccelerateInterpolator(1));

                            slideDownAnimation.setAnimationListener(new SlideOutListener(view));
                            // The slide starts 20000 ms, that is 20 s, after the view was added;
                            // SlideOutListener receives this animation's callbacks for the same
                            // view.
                            handler.postDelayed(new DelayedAnimationStarter(view, slideDownAnimation), 20000);
                        }
                    }
                    break;
                    case UP: {
                        // Setup animation for sliding up ad only if allowed
                        if(AdAnimationPreferences.isAnimationEnabled(activity)) {
                            Handler handler = new Handler();

                            // Same as DOWN except toY -1.0, which slides the view up by its own
                            // height.
                            TranslateAnimation slideUpAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0.0f,
                              Animation.RELATIVE_TO_SELF,0.0f,
                                Animation.RELATIVE_TO_SELF,0.0f,
                                Animation.RELATIVE_TO_SELF,-1.0f);
                            slideUpAnimation.setDuration(500);
                            slideUpAnimation.setInterpolator(new AccelerateInterpolator(1));

                            slideUpAnimation.setAnimationListener(new SlideOutListener(view));
                            handler.postDelayed(new DelayedAnimationStarter(view, slideUpAnimation), 20000);
                        }
                    }
                    break;
                    default:
				        break;
                }
                // Success only means the view was added; it does not depend on onViewInflated's
                // result or on whether an animation was scheduled.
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
    
    /**
     * Empty lifecycle hooks for subclasses to override; this class never calls them itself.
     */
    protected void onDestroy(Activity activity) {}
    
    protected void onShow(Activity activity) {}

    protected void onHide(Activity activity) {}
}
