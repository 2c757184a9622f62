/*
 * Click listener that passes the url given at construction to its owner's openLink each time the
 * view is clicked.
 */
package com.mivorio.dev316020.app332983;

import android.view.View;

final class AboutLinkListener implements View.OnClickListener {
    final String url;
    final About33125 owner;

    AboutLinkListener(About33125 owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void onClick(View view) {
        owner.openLink(url);
    }
}
