/* Placeholder for jQuery: the theme names a "jquery" resource that the pages load; no page here needs jQuery itself. */
