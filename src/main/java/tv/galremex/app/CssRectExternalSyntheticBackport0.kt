package tv.galremex.app
