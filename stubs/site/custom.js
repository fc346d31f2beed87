/* Sample site: marks links that leave the site. */
(function ($) {
    $('a[href^="http"]').not('[href*="douane-site.example"]').addClass('dino-external');
})(jQuery);
