/* Sample site: fits the article's images to the screen and opens the zoom screen on a tap. */
(function ($) {
    $('img').each(function () {
        $(this).css({ 'max-width': '100%', 'height': 'auto' });
    }).on('click', function (e) {
        if ($(this).closest('a').length) return;   // a linked image follows its link
        e.preventDefault();
        Android.startZoomOnImageActivity(this.src);
    });
})(jQuery);
