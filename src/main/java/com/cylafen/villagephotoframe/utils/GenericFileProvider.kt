/*
 * Subclasses FileProvider with no added behavior, giving the app a distinct provider class.
 */
package com.cylafen.villagephotoframe.utils

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider()
