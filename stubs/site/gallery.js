/* Sample site: a tap on an image of a gallery block opens the gallery screen on that image. */
(function ($) {
    $('.dino-gallery').each(function (galleryIndex) {
        $(this).find('img').each(function (position) {
            $(this).on('click', function (e) {
                e.preventDefault();
                Android.startGalleryActivity('PAGE_WP_ID', galleryIndex + 1, position); // galleries count from 1
            });
        });
    });
})(jQuery);
