/* Sample site: replaces embedded YouTube players by a link that opens the YouTube app. */
(function ($) {
    $('iframe[src*="youtube.com/embed/"]').each(function () {
        var id = this.src.split('/embed/')[1].split(/[?&#]/)[0];
        var link = $('<a href="#" class="dino-youtube">Voir la vidéo</a>');
        link.on('click', function (e) { e.preventDefault(); Android.launchYoutube(id); });
        $(this).replaceWith(link);
    });
})(jQuery);
