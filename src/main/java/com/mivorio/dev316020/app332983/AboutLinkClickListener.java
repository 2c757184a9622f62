/*
 * Click listener that passes the URL fixed at construction to the About33125 instance's openLink;
 * the clicked view is ignored.
 */
package com.mivorio.dev316020.app332983;

import android.view.View;

/**
* Opens the given link when clicked
*/
final class AboutLinkClickListener implements View.OnClickListener {
    final About33125 about;
    final String url;
     
    AboutLinkClickListener(About33125 about, String url) {
       this.about = about;
       this.url = url;
    }
     
    @Override
    public final void onClick(View view) {
       about.openLink(url);
    }
}
