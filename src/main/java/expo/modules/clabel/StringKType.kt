package expo.modules.clabel

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Reified [KType] for [String]. */
@OptIn(ExperimentalStdlibApi::class)
internal fun stringKType(): KType = typeOf<String>()
