/*
 * Routes a URL to the right place: mailto and tel links to the system, PDFs and images to
 * configureFragmentNavigation as EXTERNAL_WEB, Vimeo to the video activity, YouTube to a view
 * intent, and anything else first to a stored menu item or post matched by exact URL. A URL off
 * the site's base address that matches no menu item gets a confirmation dialog before opening in a
 * custom tab. Intents come from the passed IntentFactory, and no-network cases show a snackbar
 * posted to the UI thread.
 */
package com.dradedor.dinoappsdk.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.activities.TorleRioVideoActivity;
import com.dradedor.dinoappsdk.domains.DinoMenuItem;
import com.dradedor.dinoappsdk.domains.Post;
import com.dradedor.dinoappsdk.enums.MenuTargetTypeEnum;
import com.dradedor.dinoappsdk.factories.IntentFactory;

/**
 * Helper to manage navigation :
 * Display specified url
 */
public class DinoNavigationUtils {

    /**
     * Returns true on every branch, including the ones that only show a snackbar or do nothing, so
     * the result can't tell callers whether navigation happened.
     */
    public static boolean navigateFromUrl(final TorleRioActivity torleRioActivity, String _url, final String title, long targetId, IntentFactory intentFactory) {
        // These schemes skip the http prefixing below and need network before the intent is
        // started.
        if (_url.startsWith("mailto:") || _url.startsWith("tel:")) {
            if (torleRioActivity.networkUtils.isNetworkAvailable(torleRioActivity)) {
                torleRioActivity.startActivity(intentFactory.newIntent(Intent.ACTION_VIEW, Uri.parse(_url)));
            } else {
                torleRioActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        torleRioActivity.networkUtils.showSnackbarNoNetwork(torleRioActivity);
                    }
                });
            }
        } else {
            final String url;
            if (!_url.startsWith("http://") && !_url.startsWith("https://")) {
                url = "http://" + _url;
            } else {
                url = _url;
            }
            // The extension checks lower-case the URL first, so .PDF matches, but a query string
            // after the extension makes endsWith fail and the URL goes on to the later checks.
            if (url.toLowerCase().endsWith(".pdf")) {
                torleRioActivity.configureFragmentNavigation(MenuTargetTypeEnum.EXTERNAL_WEB, targetId, url, false, false, title);
            } else if (url.toLowerCase().endsWith(".png") || url.toLowerCase().endsWith(".jpeg") || url.toLowerCase().endsWith(".jpg")) {
                torleRioActivity.configureFragmentNavigation(MenuTargetTypeEnum.EXTERNAL_WEB, targetId, url, false, false, title);
            } else if (url.contains("vimeo.com")) {
                if (torleRioActivity.networkUtils.isNetworkAvailable(torleRioActivity)) {
                    Intent intent = intentFactory.newIntent(torleRioActivity, TorleRioVideoActivity.class);
                    intent.putExtra("url", url);
                    torleRioActivity.startActivity(intent);
                } else {
                    torleRioActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            torleRioActivity.networkUtils.showSnackbarNoNetwork(torleRioActivity);
                        }
                    });
                }
            } else if (url.contains("www.youtube.com")) {
                Intent intent = intentFactory.newIntent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.putExtra("force_fullscreen", true);
                torleRioActivity.startActivity(intent);
            } else {
                // Matches a stored menu item by exact URL. Post, page and term ids are tried in
                // that order and the first non-zero one wins; an item with none of them and no
                // external flag leads nowhere.
                DinoMenuItem menuItem = DinoDatabaseUtils.getInstance(torleRioActivity).getMenuByUrl(url);
                if (menuItem != null) {
                    if (menuItem.postId != 0) {
                        torleRioActivity.navigationFromMenu(MenuTargetTypeEnum.POST, menuItem.postId, menuItem.title);
                    } else if (menuItem.pageId != 0) {
                        torleRioActivity.navigationFromMenu(MenuTargetTypeEnum.PAGE, menuItem.pageId, menuItem.title);
                    } else if (menuItem.termId != 0) {
                        torleRioActivity.navigationFromMenu(MenuTargetTypeEnum.TERM, menuItem.termId, menuItem.title);
                    } else if (menuItem.isExternalWeb) {
                        torleRioActivity.configureFragmentNavigation(MenuTargetTypeEnum.EXTERNAL_WEB, -1L, url, true, false, menuItem.title);
                    }
                } else {
                    // Site URLs that no menu item covers are looked up as posts: a found post
                    // navigates by its own type, and anything else opens as EXTERNAL_WEB.
                    if (url.startsWith(AppInfos.webSiteUrl)) {
                        Post post = DinoDatabaseUtils.getInstance(torleRioActivity).getPostByUrl(url);
                        if (post != null) {
                            torleRioActivity.navigationFromMenu(post.type, post.wpId, post.title);
                        } else {
                            torleRioActivity.configureFragmentNavigation(MenuTargetTypeEnum.EXTERNAL_WEB, -1L, url, false, false, title);
                            return true;
                        }
                    } else if (torleRioActivity.networkUtils.isNetworkAvailable(torleRioActivity)) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(torleRioActivity);
                        // The icon is looked up by name in AppInfos.packageName rather than
                        // through this SDK's R class.
                        dialogBuilder.setIcon(torleRioActivity.getResources().getIdentifier("ic_launcher", "mipmap", AppInfos.packageName));
                        dialogBuilder.setTitle(torleRioActivity.getResources().getString(R.string.open_web_navigator));
                        dialogBuilder.setMessage(url)
                                .setPositiveButton(torleRioActivity.getResources().getString(R.string.oui), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the positive button opens the URL; both buttons
                                        // cancel the dialog.
                                        AndroidUtils.launchChromeCustomTab(torleRioActivity, url);
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton(torleRioActivity.getResources().getString(R.string.non), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                        dialogBuilder.create().show();
                    } else {
                        torleRioActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                torleRioActivity.networkUtils.showSnackbarNoNetwork(torleRioActivity);
                            }
                        });
                    }
                }
            }
        }
        return true;
    }
}
