/*
 * Builds one shared DeviceApi on first access, using Retrofit with the build's API base URL and
 * Moshi for JSON.
 */
package sbs.bluetech.lostguard.data

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import sbs.bluetech.lostguard.BuildConfig

object ApiProvider {
    val api: DeviceApi by lazy {
        // addLast keeps Moshi's built-in adapters ahead of the reflective Kotlin one.
        val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
        Retrofit.Builder().baseUrl(BuildConfig.API_BASE_URL)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build().create(DeviceApi::class.java)
    }
}
