/*
 * Defines a Retrofit service in which each suspend function maps to one HTTP endpoint, resolved
 * against the Retrofit instance's base URL. Requests are sent in four ways: form-encoded fields,
 * query strings, converter-serialized bodies, or multipart parts. Login, trial start and device
 * switch carry no Authorization header and return the same AppLoginResponse. Most other calls take
 * an Authorization value from the caller. Each function returns the parsed body rather than a
 * Response wrapper, so a non-2xx status comes back as an exception thrown from the suspended call.
 */
package br.com.torrevia.iptv.core.network

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface TorreViaApi {
    /**
     * Needs no Authorization header, so it works before any token exists. The device and version
     * fields are sent with the credentials in one form post.
     */
    @FormUrlEncoded
    @POST("api/v1/app_login.php")
    suspend fun login(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("device_id") deviceId: String,
        @Field("app_version") appVersion: String,
        @Field("app_version_code") appVersionCode: Int,
        @Field("device_model") deviceModel: String,
        @Field("manufacturer") manufacturer: String,
        @Field("android_version") androidVersion: String
    ): AppLoginResponse

    /**
     * The reply has the same type as login. The challenge string and the device id to remove are
     * the only fields, and no Authorization header is sent.
     */
    @FormUrlEncoded
    @POST("api/v1/app_device_switch.php")
    suspend fun appDeviceSwitch(
        @Field("challenge") challenge: String,
        @Field("remove_device_id") removeDeviceId: String
    ): AppLoginResponse

    /**
     * Sends the same device and version fields as login, but without username or password.
     */
    @FormUrlEncoded
    @POST("api/v1/app_trial.php")
    suspend fun startTrial(
        @Field("device_id") deviceId: String,
        @Field("app_version") appVersion: String,
        @Field("app_version_code") appVersionCode: Int,
        @Field("device_model") deviceModel: String,
        @Field("manufacturer") manufacturer: String,
        @Field("android_version") androidVersion: String
    ): AppLoginResponse

    @FormUrlEncoded
    @POST("api/v1/app_trial_eligibility.php")
    suspend fun trialEligibility(
        @Field("device_id") deviceId: String
    ): TrialEligibilityResponse

    @FormUrlEncoded
    @POST("api/v1/app_password_recovery.php")
    suspend fun requestPasswordRecovery(
        @Field("email") email: String
    ): SimpleApiResponse

    /**
     * The known_hash parameter is non-null, so it is always sent. An empty string still goes out
     * as "known_hash=" rather than being dropped.
     */
    @GET("api/v1/app_state.php")
    suspend fun state(
        @Header("Authorization") authorization: String,
        @Query("known_hash") knownHash: String
    ): AppStateResponse

    @GET("api/v1/account.php")
    suspend fun account(@Header("Authorization") bearerToken: String): AccountResponse

    @GET("api/v1/plans.php")
    suspend fun plans(@Header("Authorization") bearerToken: String): PlansResponse

    @FormUrlEncoded
    @POST("api/v1/payment_create.php")
    suspend fun paymentCreate(
        @Header("Authorization") bearerToken: String,
        @Field("plan_id") planId: Int,
        @Field("accesses") accesses: String? = null,
        @Field("request_key") requestKey: String,
        @Field("device_slots") deviceSlots: String? = null
    ): PaymentCreateResponse

    @GET("api/v1/payment_status.php")
    suspend fun paymentStatus(
        @Header("Authorization") bearerToken: String,
        @Query("payment_id") paymentId: Int
    ): PaymentStatusResponse

    @FormUrlEncoded
    @POST("api/v1/portal_link.php")
    suspend fun portalLink(
        @Header("Authorization") bearerToken: String,
        @Field("destination") destination: String
    ): PortalLinkResponse

    /**
     * Has no body annotation, so the POST goes out with an empty body and only the Authorization
     * header.
     */
    @POST("api/v1/trial_signup.php")
    suspend fun trialSignup(@Header("Authorization") bearerToken: String): TrialSignupResponse

    /**
     * The location defaults are strings, not nulls, so every location key is always posted. A call
     * that passes only the required arguments sends location_consent=0 plus public_ip=, city= and
     * the rest with empty values.
     */
    @FormUrlEncoded
    @POST("api/v1/app_heartbeat.php")
    suspend fun heartbeat(
        @Header("Authorization") authorization: String,
        @Field("screen") screen: String,
        @Field("content_type") contentType: String,
        @Field("content_title") contentTitle: String,
        @Field("player_state") playerState: String,
        @Field("app_version") clientVersion: String,
        @Field("app_version_code") versionCode: Int,
        @Field("device_model") deviceModel: String,
        @Field("manufacturer") manufacturer: String,
        @Field("android_version") androidVersion: String,
        @Field("network_type") networkType: String,
        @Field("location_consent") locationConsent: String = "0",
        @Field("public_ip") locationIp: String = "",
        @Field("city") locationCity: String = "",
        @Field("region") locationRegion: String = "",
        @Field("country") locationCountry: String = "",
        @Field("country_code") locationCountryCode: String = "",
        @Field("latitude") locationLatitude: String = "",
        @Field("longitude") locationLongitude: String = "",
        @Field("timezone") locationTimezone: String = "",
        @Field("isp") locationIsp: String = "",
        @Field("org") locationOrg: String = "",
        @Field("asn") locationAsn: String = ""
    ): SimpleApiResponse

    @GET("api/v1/referrals_summary.php")
    suspend fun referralsSummary(@Header("Authorization") bearerToken: String): ReferralSummaryResponse

    /**
     * If the caller passes no limit, the query is sent as limit=60.
     */
    @GET("api/v1/referrals_network.php")
    suspend fun referralsNetwork(
        @Header("Authorization") bearerToken: String,
        @Query("limit") limit: Int = 60
    ): ReferralNetworkResponse

    /**
     * Without an explicit variant, the request goes out as variant=mobile.
     */
    @GET("api/v1/app_startup_banner.php")
    suspend fun startupBanner(
        @Header("Authorization") bearerToken: String,
        @Query("variant") variant: String = "mobile"
    ): StartupBannerResponse

    /**
     * The limit defaults to 10 when the caller does not pass one.
     */
    @GET("api/v1/search_popular.php")
    suspend fun searchPopular(
        @Header("Authorization") bearerToken: String,
        @Query("limit") limit: Int = 10
    ): SearchPopularResponse

    /**
     * The request object is serialized by whichever converter is registered on the Retrofit
     * instance. The format is not fixed here.
     */
    @POST("api/v1/seek_preview.php")
    suspend fun seekPreview(
        @Header("Authorization") authorization: String,
        @Body request: SeekPreviewRequest
    ): SeekPreviewResponse

    @Multipart
    @POST("api/v1/distributed_preview_upload.php")
    suspend fun distributedPreviewUpload(
        @Header("Authorization") bearerToken: String,
        @Part("lease_token") leaseToken: RequestBody,
        @Part frame: MultipartBody.Part
    ): DistributedPreviewUploadResponse

    @POST("api/v1/distributed_preview_claim.php")
    suspend fun distributedPreviewClaim(
        @Header("Authorization") authorization: String,
        @Body request: DistributedPreviewClaimRequest
    ): DistributedPreviewClaimResponse

    @POST("api/v1/media_metadata.php")
    suspend fun mediaMetadata(
        @Header("Authorization") bearerToken: String,
        @Body request: MetadataBatchRequest
    ): MetadataBatchResponse

    /**
     * All events travel as a single pre-serialized string in events_json. Batching and encoding
     * happen before this call.
     */
    @FormUrlEncoded
    @POST("api/v1/telemetry_event.php")
    suspend fun telemetryEvents(
        @Header("Authorization") authorization: String,
        @Field("app_version") clientVersion: String,
        @Field("app_version_code") versionCode: Int,
        @Field("events_json") events: String
    ): SimpleApiResponse

    /**
     * The content type, id, position and capture time each arrive as a RequestBody. The caller
     * must wrap each value and choose its media type before calling.
     */
    @Multipart
    @POST("api/v1/resume_frame.php")
    suspend fun uploadResumeFrame(
        @Header("Authorization") bearer: String,
        @Part("content_type") type: RequestBody,
        @Part("content_id") id: RequestBody,
        @Part("position_ms") position: RequestBody,
        @Part("captured_at") captured: RequestBody,
        @Part frame: MultipartBody.Part
    ): ResumeFrameResponse

    /**
     * Posts to the same URL as appUpdateCheck. Only the action field, which defaults to "event"
     * here and "check" there, tells the two requests apart.
     */
    @FormUrlEncoded
    @POST("api/v1/app_update.php")
    suspend fun appUpdateEvent(
        @Header("Authorization") authorization: String,
        @Field("action") action: String = "event",
        @Field("event") event: String,
        @Field("version_code") versionCode: Int,
        @Field("version_name") versionName: String,
        @Field("message") message: String = "",
        @Field("app") appVariant: String = "mobile"
    ): SimpleApiResponse

    /**
     * Field names differ from appUpdateEvent (current_version_code and current_version_name
     * instead of version_code and version_name). Each method must keep its own keys.
     */
    @FormUrlEncoded
    @POST("api/v1/app_update.php")
    suspend fun appUpdateCheck(
        @Header("Authorization") authorization: String,
        @Field("action") action: String = "check",
        @Field("current_version_code") versionCode: Int,
        @Field("current_version_name") versionName: String,
        @Field("app") appVariant: String = "mobile"
    ): AppUpdateResponse

    @GET("api/football/bootstrap.php")
    suspend fun footballBootstrap(@Header("Authorization") bearerToken: String): FootballHomeResponse

    @GET("api/football/snapshot.php")
    suspend fun footballSnapshot(@Header("Authorization") bearerToken: String): FootballSnapshotResponse

    /**
     * Live, today and tomorrow differ only by path and share FootballFeedResponse, so one parser
     * handles all three.
     */
    @GET("api/football/live.php")
    suspend fun footballLive(@Header("Authorization") bearerToken: String): FootballFeedResponse

    @GET("api/football/today.php")
    suspend fun footballToday(@Header("Authorization") bearerToken: String): FootballFeedResponse

    @GET("api/football/tomorrow.php")
    suspend fun footballTomorrow(@Header("Authorization") bearerToken: String): FootballFeedResponse

    @GET("api/football/date.php")
    suspend fun footballDay(
        @Header("Authorization") bearerToken: String,
        @Query("date") date: String
    ): FootballDayResponse

    @GET("api/football/calendar.php")
    suspend fun footballCalendar(
        @Header("Authorization") authorization: String,
        @Query("competition_id") competitionId: Int,
        @Query("month") month: String
    ): FootballCalendarResponse

    /**
     * Returns the same type as footballCalendar but sends only the month, with no competition
     * filter.
     */
    @GET("api/football/schedule.php")
    suspend fun footballSchedule(
        @Header("Authorization") authorization: String,
        @Query("month") month: String
    ): FootballCalendarResponse

    @GET("api/football/standings.php")
    suspend fun footballStandings(
        @Header("Authorization") authorization: String,
        @Query("competition_id") id: Int
    ): FootballStandingsResponse

    @GET("api/football/competitions.php")
    suspend fun footballCompetitions(@Header("Authorization") bearerToken: String): FootballCompetitionsResponse

    /**
     * If the caller does not name a section, it is sent as section=details.
     */
    @GET("api/football/detail.php")
    suspend fun footballMatchDetail(
        @Header("Authorization") bearerToken: String,
        @Query("match_id") fixtureId: String,
        @Query("section") section: String = "details"
    ): FootballMatchDetailResponse

    /**
     * Passing a different cacheBust value on each call gives every request a distinct URL. This
     * means no cached response keyed by URL can be reused for the match channel.
     */
    @GET("api/football/match_channel.php")
    suspend fun footballMatchChannel(
        @Header("Authorization") bearerToken: String,
        @Query("match_id") fixtureId: String,
        @Query("_ts") cacheBust: Long
    ): FootballMatchChannelResponse
}
