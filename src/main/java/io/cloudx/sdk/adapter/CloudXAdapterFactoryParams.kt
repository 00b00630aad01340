package io.cloudx.sdk.adapter

import android.os.Bundle
import androidx.annotation.RestrictTo

/**
 * Lint flags any use of this interface outside its own library group.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterFactoryParams : CloudXAdapterParams {
    val adm: String

    /**
     * Restates the inherited extras properties; implementers must supply both.
     */
    override val serverExtras: Bundle

    override val localExtras: Map<String, Any?>

    val adUnitId:String
}
