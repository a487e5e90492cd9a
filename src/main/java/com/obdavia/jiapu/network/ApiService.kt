/*
 * Declares the Retrofit contract for every backend endpoint the app calls, grouped by feature,
 * with each method mapping a relative path to a Call that does nothing until the caller runs
 * execute() or enqueue(). Arguments reach the server in four ways: @Query values appended to the
 * URL even on POST, @Body maps written by the Retrofit instance's body converter, @Field pairs in
 * form-encoded bodies, and prebuilt multipart parts for uploads. Each method returns
 * Call<Map<String, Any>>, so no typed models exist here and callers must read response keys and
 * cast the values themselves. A Call object can be executed only once, so a retry needs clone() or
 * a fresh call from this interface.
 */
package com.obdavia.jiapu.network

import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

// Map parameters go to Retrofit without wildcards (Map<String, ?> is refused at call time).
@JvmSuppressWildcards
interface ApiService {

    // ===== Auth =====
    @GET("api/auth/phoneExists")
    fun phoneExists(@Query("phone") phone: String): Call<Map<String, Any>>

    /**
     * Both values travel in the query string with no request body. Kotlin callers that omit scene
     * send scene=login, so any other flow that needs a code has to pass its own scene value
     * explicitly.
     */
    @POST("api/auth/sendCode")
    fun sendCode(@Query("phone") phone: String, @Query("scene") scene: String = "login"): Call<Map<String, Any>>

    /**
     * The body type allows only String values, so numeric or boolean fields must be turned into
     * strings by the caller before the map is passed in.
     */
    @POST("api/auth/register")
    fun register(@Body body: Map<String, String>): Call<Map<String, Any>>

    /**
     * Same String-only map shape as register; the converter writes the map entries as the request
     * body, and the server's reply comes back as a loose map rather than a typed session object.
     */
    @POST("api/auth/login")
    fun login(@Body body: Map<String, String>): Call<Map<String, Any>>

    /**
     * Unlike login and register, this body accepts Any values, so numbers and booleans can be
     * placed in the map without first converting them to strings.
     */
    @POST("api/auth/resetPassword")
    fun resetPassword(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Lives under api/user rather than api/auth, but takes the same String-only body shape as the
     * auth calls above.
     */
    @POST("api/user/cancel")
    fun cancelAccount(@Body body: Map<String, String>): Call<Map<String, Any>>

    // ===== Membership =====
    @GET("api/membership/products")
    fun membershipProducts(): Call<Map<String, Any>>

    /**
     * The user id is sent as a query parameter; there is no body, so the request is a plain GET
     * with userId appended to the URL.
     */
    @GET("api/membership/my")
    fun membershipMy(@Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Order details are passed as a free-form map; which keys are required is decided by the
     * server, not by anything checked here.
     */
    @POST("api/membership/order/create")
    fun membershipOrderCreate(@Body body: Map<String, Any>): Call<Map<String, Any>>

    @GET("api/membership/order/list")
    fun membershipOrderList(@Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Both identifiers go in the query string of a POST; orderNo is a String, so an order number
     * taken from a create response must be converted to text before this call.
     */
    @POST("api/membership/order/pay")
    fun membershipOrderPay(@Query("userId") userId: Long, @Query("orderNo") orderNo: String): Call<Map<String, Any>>

    /**
     * Takes the same kind of free-form body as membershipOrderCreate but posts to the createCoin
     * path under the same order prefix.
     */
    @POST("api/membership/order/createCoin")
    fun membershipCoinOrderCreate(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * confirm defaults to false, which Retrofit renders as confirm=false in the URL; passing true
     * sends confirm=true, so a two-step check-then-confirm flow makes this call twice with
     * different flags.
     */
    @POST("api/membership/order/checkDownload")
    fun membershipCheckDownload(@Query("userId") userId: Long, @Query("confirm") confirm: Boolean = false): Call<Map<String, Any>>

    // ===== 家谱 =====
    @GET("api/family/detail")
    fun familyDetail(@Query("id") id: Long): Call<Map<String, Any>>

    /**
     * Overload of the single-argument familyDetail on the same path; this one adds userId to the
     * query, so the server receives id plus userId instead of id alone.
     */
    @GET("api/family/detail")
    fun familyDetail(@Query("id") id: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Retrofit URL-encodes query values, so keywords with spaces or non-ASCII characters such as
     * Chinese surnames can be passed in unchanged.
     */
    @GET("api/family/search")
    fun familySearch(@Query("keyword") keyword: String, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Although it returns family data, the path sits under api/museum rather than api/family, and
     * the filter is a surname string instead of an id.
     */
    @GET("api/museum/families")
    fun familiesBySurname(@Query("surname") surname: String): Call<Map<String, Any>>

    @GET("api/family/my")
    fun myFamily(@Query("userId") userId: Long): Call<Map<String, Any>>

    @GET("api/family/hasAny")
    fun familyHasAny(@Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * The value type is Any?, so map entries may hold null; whether a null entry is written out or
     * dropped depends on how the configured body converter treats nulls.
     */
    @POST("api/family/create")
    fun createFamily(@Body body: Map<String, Any?>): Call<Map<String, Any>>

    /**
     * Unlike createFamily, values here must be non-null, so any optional field must be left out of
     * the map rather than set to null.
     */
    @POST("api/family/update")
    fun updateFamily(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Sent as POST with both ids in the query string and an empty body; the request carries the
     * acting user so the server can check the caller against the family.
     */
    @POST("api/family/delete")
    fun deleteFamily(@Query("id") id: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Carries only the family id, with no user id parameter.
     */
    @POST("api/family/visit")
    fun familyVisit(@Query("familyId") familyId: Long): Call<Map<String, Any>>

    /**
     * Paging has no defaults here; every caller must pass both page and size, for example page=0
     * and size=20 for the first batch.
     */
    @GET("api/family/opLog/list")
    fun familyOpLog(@Query("familyId") familyId: Long, @Query("page") page: Int, @Query("size") size: Int): Call<Map<String, Any>>

    // 家谱规约
    @GET("api/family/rule")
    fun getFamilyRule(@Query("familyId") familyId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Shares the path api/family/rule with getFamilyRule and differs only by HTTP method: GET
     * reads the rule with query parameters, while this POST writes it from a body map.
     */
    @POST("api/family/rule")
    fun saveFamilyRule(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Uses the separate api/familyRule prefix and takes only familyId, unlike getFamilyRule, which
     * also sends userId.
     */
    @GET("api/familyRule/detail")
    fun familyRuleDetail(@Query("familyId") familyId: Long): Call<Map<String, Any>>

    /**
     * Only the family id is sent; no user id travels with this like.
     */
    @POST("api/familyRule/like")
    fun familyRuleLike(@Query("familyId") familyId: Long): Call<Map<String, Any>>

    /**
     * Lists comments for a family's rule by familyId alone; the comment add and delete calls below
     * use the same api/familyRule prefix.
     */
    @GET("api/familyRule/comments")
    fun familyRuleComments(@Query("familyId") familyId: Long): Call<Map<String, Any>>

    /**
     * The comment's fields, such as its text and target, are supplied in the body map; nothing is
     * validated on the client side.
     */
    @POST("api/familyRule/comment/add")
    fun familyRuleCommentAdd(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Deletes by comment id only, with no user id in the request.
     */
    @POST("api/familyRule/comment/delete")
    fun familyRuleCommentDelete(@Query("commentId") commentId: Long): Call<Map<String, Any>>

    // 查看申请
    @POST("api/familyView/apply")
    fun familyViewApply(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Accept and reject for view applications take body maps, whereas familyViewDetail and
     * familyViewMyStatus use query parameters.
     */
    @POST("api/familyView/accept")
    fun familyViewAccept(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Same body-map shape as familyViewAccept; which keys identify the application is left to the
     * caller.
     */
    @POST("api/familyView/reject")
    fun familyViewReject(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Looks up a single application by applyId, with the viewer's userId added to the query
     * string.
     */
    @GET("api/familyView/detail")
    fun familyViewDetail(@Query("applyId") applyId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Reports the current user's application state for one family, keyed by familyId and userId in
     * the query.
     */
    @GET("api/familyView/myStatus")
    fun familyViewMyStatus(@Query("familyId") familyId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    // 版主/委员会
    @POST("api/committee/invite")
    fun committeeInvite(@Query("familyId") familyId: Long, @Query("phone") phone: String, @Query("operatorId") operatorId: Long, @Query("role") role: Int): Call<Map<String, Any>>

    /**
     * Same as committeeInvite but identifies the invitee by user id instead of phone; role is a
     * plain Int whose meaning is defined by the server.
     */
    @POST("api/committee/inviteByUser")
    fun committeeInviteByUser(@Query("familyId") familyId: Long, @Query("targetUserId") targetUserId: Long, @Query("operatorId") operatorId: Long, @Query("role") role: Int): Call<Map<String, Any>>

    /**
     * Lists pending committee invites addressed to the given user.
     */
    @GET("api/committee/myInvites")
    fun committeeMyInvites(@Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Accept and reject both key the invite by its own id plus the responding userId, both in the
     * query string.
     */
    @POST("api/committee/accept")
    fun committeeAccept(@Query("id") id: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/committee/reject")
    fun committeeReject(@Query("id") id: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * The viewer is sent as currentUserId, not userId, so this parameter name must stay in step
     * with the server.
     */
    @GET("api/committee/list")
    fun committeeList(@Query("familyId") familyId: Long, @Query("currentUserId") currentUserId: Long): Call<Map<String, Any>>

    /**
     * Takes the member being removed as userId and the acting user as operatorId; mixing up the
     * two ids would act on the wrong person.
     */
    @POST("api/committee/remove")
    fun committeeRemove(@Query("familyId") familyId: Long, @Query("userId") userId: Long, @Query("operatorId") operatorId: Long, @Query("role") role: Int): Call<Map<String, Any>>

    /**
     * Carries only familyId, with no user id parameter.
     */
    @POST("api/committee/selfLeave")
    fun committeeSelfLeave(@Query("familyId") familyId: Long): Call<Map<String, Any>>

    /**
     * Hands a role to targetUserId within the family; the caller supplies the role code as an Int.
     */
    @POST("api/committee/transfer")
    fun committeeTransfer(@Query("familyId") familyId: Long, @Query("targetUserId") targetUserId: Long, @Query("role") role: Int): Call<Map<String, Any>>

    /**
     * Unlike committeeTransfer, this takes no role argument, only the family and the target user.
     */
    @POST("api/committee/transferFounder")
    fun committeeTransferFounder(@Query("familyId") familyId: Long, @Query("targetUserId") targetUserId: Long): Call<Map<String, Any>>

    // 家族动态
    @GET("api/event/list")
    fun eventList(@Query("familyId") familyId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @GET("api/event/detail")
    fun eventDetail(@Query("id") id: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Create and update for events both take free-form body maps; list, detail and delete use
     * query ids.
     */
    @POST("api/event/create")
    fun eventCreate(@Body body: Map<String, Any>): Call<Map<String, Any>>

    @POST("api/event/update")
    fun eventUpdate(@Body body: Map<String, Any>): Call<Map<String, Any>>

    @POST("api/event/delete")
    fun eventDelete(@Query("id") id: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    // 族人
    @GET("api/member/tree")
    fun memberTree(@Query("familyId") familyId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Member detail and wufu take only memberId, with no viewing user attached.
     */
    @GET("api/member/detail")
    fun memberDetail(@Query("memberId") memberId: Long): Call<Map<String, Any>>

    @GET("api/member/wufu")
    fun memberWuFu(@Query("memberId") memberId: Long): Call<Map<String, Any>>

    /**
     * Create and update allow null values in the map, like createFamily; the body converter's null
     * handling decides whether those keys reach the server.
     */
    @POST("api/member/create")
    fun memberCreate(@Body body: Map<String, Any?>): Call<Map<String, Any>>

    @POST("api/member/update")
    fun memberUpdate(@Body body: Map<String, Any?>): Call<Map<String, Any>>

    /**
     * Deletes by memberId, with the acting userId in the query string.
     */
    @POST("api/member/delete")
    fun memberDelete(@Query("memberId") memberId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Searches members within one family by keyword; the keyword is URL-encoded by Retrofit.
     */
    @GET("api/member/search")
    fun memberSearch(@Query("familyId") familyId: Long, @Query("keyword") keyword: String): Call<Map<String, Any>>

    /**
     * The new sibling order is supplied in the body map, since an ordered list of ids does not fit
     * a single query value.
     */
    @POST("api/member/siblings/reorder")
    fun memberReorderSiblings(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Claim apply, direct and cancel take body maps, while detail, accept and reject identify the
     * claim by claimId in the query.
     */
    @POST("api/member/claim/apply")
    fun memberClaimApply(@Body body: Map<String, Any>): Call<Map<String, Any>>

    @GET("api/member/claim/detail")
    fun memberClaimDetail(@Query("claimId") claimId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/member/claim/accept")
    fun memberClaimAccept(@Query("claimId") claimId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/member/claim/reject")
    fun memberClaimReject(@Query("claimId") claimId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Carries only a body map, like claim apply; which fields a direct claim needs is decided by
     * the server.
     */
    @POST("api/member/claim/direct")
    fun memberClaimDirect(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Cancels a claim through a body map rather than the claimId query used by accept and reject.
     */
    @POST("api/member/claim/cancel")
    fun memberClaimCancel(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Spouse update uses a body map, while spouse removal below needs only the relation id.
     */
    @POST("api/member/spouse/update")
    fun memberSpouseUpdate(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Removes a spouse link by its relation id alone; no member or user id is sent.
     */
    @POST("api/member/spouse/remove")
    fun memberSpouseRemove(@Query("relId") relId: Long): Call<Map<String, Any>>

    // 世代管理
    @GET("api/generation/list")
    fun generationList(@Query("familyId") familyId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/generation/create")
    fun createGeneration(@Body params: Map<String, @JvmSuppressWildcards Any>): Call<Map<String, Any>>

    @POST("api/generation/update")
    fun updateGeneration(@Body params: Map<String, @JvmSuppressWildcards Any>): Call<Map<String, Any>>

    /**
     * Deletes a generation by id, with the acting userId in the query string.
     */
    @POST("api/generation/delete")
    fun deleteGeneration(@Query("id") id: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * The intro text travels in the URL query string, not in a body, so long text makes the
     * request URL correspondingly long.
     */
    @POST("api/generation/intro")
    fun generationIntro(@Query("familyId") familyId: Long, @Query("intro") intro: String): Call<Map<String, Any>>

    /**
     * Posts a params map as the request body, as createGeneration and updateGeneration do.
     */
    @POST("api/generation/updateWithMembers")
    fun generationUpdateWithMembers(@Body params: Map<String, @JvmSuppressWildcards Any>): Call<Map<String, Any>>

    // 始祖
    @GET("api/ancestor/list")
    fun ancestorList(@Query("lastId") lastId: Long = 0, @Query("size") size: Int = 40): Call<Map<String, Any>>

    /**
     * Ancestor detail, bow and comment calls all pair the target id with the viewer's userId.
     */
    @GET("api/ancestor/detail")
    fun ancestorDetail(@Query("id") id: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/ancestor/bow")
    fun ancestorBow(@Query("ancestorId") ancestorId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * flowerType is an Int code passed straight through; the same shape is used for memorial,
     * figure and hero flowers.
     */
    @POST("api/ancestor/flower")
    fun ancestorFlower(@Query("ancestorId") ancestorId: Long, @Query("userId") userId: Long, @Query("flowerType") flowerType: Int): Call<Map<String, Any>>

    /**
     * limit defaults to 6, so Kotlin callers that leave it out receive at most the server's first
     * six recent flower entries.
     */
    @GET("api/ancestor/flowers")
    fun ancestorRecentFlowers(@Query("ancestorId") ancestorId: Long, @Query("limit") limit: Int = 6): Call<Map<String, Any>>

    /**
     * Ancestor search sends only the keyword, with no user id.
     */
    @GET("api/ancestor/search")
    fun ancestorSearch(@Query("keyword") keyword: String): Call<Map<String, Any>>

    /**
     * Takes no parameters; the request is a bare GET of the path.
     */
    @GET("api/ancestor/banners")
    fun ancestorBanners(): Call<Map<String, Any>>


    // 先贤名人
    @POST("api/ancestorFigure/create")
    fun ancestorFigureCreate(@Body body: Map<String, Any>): Call<Map<String, Any>>

    @GET("api/ancestorFigure/detail")
    fun ancestorFigureDetail(@Query("id") id: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Lists figures for a surname string, with the viewer's userId added to the query.
     */
    @GET("api/ancestorFigure/list")
    fun ancestorFigureList(@Query("surname") surname: String, @Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/ancestorFigure/bow")
    fun ancestorFigureBow(@Query("figureId") figureId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/ancestorFigure/flower")
    fun ancestorFigureFlower(@Query("figureId") figureId: Long, @Query("userId") userId: Long, @Query("flowerType") flowerType: Int): Call<Map<String, Any>>

    /**
     * The path segment is figureFlowers, not flowers as in the ancestor and hero variants, and
     * limit defaults to 6 as there.
     */
    @GET("api/ancestorFigure/figureFlowers")
    fun ancestorFigureRecentFlowers(@Query("figureId") figureId: Long, @Query("limit") limit: Int = 6): Call<Map<String, Any>>

    @GET("api/ancestorFigure/comment/list")
    fun ancestorFigureCommentList(@Query("figureId") figureId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/ancestorFigure/comment/add")
    fun ancestorFigureCommentAdd(@Body body: Map<String, Any>): Call<Map<String, Any>>

    @POST("api/ancestorFigure/comment/delete")
    fun ancestorFigureCommentDelete(@Query("commentId") commentId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/ancestorFigure/comment/like")
    fun ancestorFigureCommentLike(@Query("commentId") commentId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * The annotation applies to the function after the blank line, which Kotlin allows; the
     * annotation and the declaration together form one endpoint.
     */
    @GET("api/ancestor/comment/list")

    fun ancestorCommentList(@Query("ancestorId") ancestorId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/ancestor/comment/add")
    fun ancestorCommentAdd(@Body body: Map<String, Any>): Call<Map<String, Any>>

    @POST("api/ancestor/comment/delete")
    fun ancestorCommentDelete(@Query("commentId") commentId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/ancestor/comment/like")
    fun ancestorCommentLike(@Query("commentId") commentId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>



    // ===== 内容管理 =====
    @GET("api/content/banners")
    fun banners(): Call<Map<String, Any>>

    /**
     * Like banners above, this takes no parameters and is a bare GET.
     */
    @GET("api/content/notices")
    fun notices(): Call<Map<String, Any>>

    /**
     * getStandard and saveStandard share the path api/contribution/standard, split by GET with a
     * query parameter and POST with a body.
     */
    @GET("api/contribution/standard")
    fun getStandard(@Query("familyId") familyId: Long): Call<Map<String, Any>>

    @POST("api/contribution/standard")
    fun saveStandard(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * type is an Int category code chosen by the caller; familyId, type and userId are all
     * required.
     */
    @GET("api/contribution/list")
    fun contributionList(@Query("familyId") familyId: Long, @Query("type") type: Int, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Detail takes only the contribution id, with no user id.
     */
    @GET("api/contribution/detail")
    fun contributionDetail(@Query("id") id: Long): Call<Map<String, Any>>

    @POST("api/contribution/create")
    fun createContribution(@Body body: Map<String, Any>): Call<Map<String, Any>>

    @POST("api/contribution/update")
    fun updateContribution(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Deletes by id with the acting userId in the query string.
     */
    @POST("api/contribution/delete")
    fun deleteContribution(@Query("id") id: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    // ===== 知识 =====
    @GET("api/knowledge/list")
    fun knowledgeList(@Query("category") category: String?): Call<Map<String, Any>>

    // ===== 博物馆 =====
    @GET("api/museum/list")
    fun museumList(@Query("page") page: Int, @Query("size") size: Int): Call<Map<String, Any>>

    /**
     * Knowledge detail takes the article id only; it sits after the museum heading but uses the
     * api/knowledge path.
     */
    @GET("api/knowledge/detail")
    fun knowledgeDetail(@Query("id") id: Long): Call<Map<String, Any>>

    // ===== 上传 =====
    @Multipart
    @POST("api/upload/image")
    fun uploadImage(@Part file: MultipartBody.Part): Call<Map<String, Any>>

    @Multipart
    @POST("api/upload/audio")
    fun uploadAudio(@Part file: MultipartBody.Part): Call<Map<String, Any>>

    /**
     * Same upload shape as uploadImage and uploadAudio, posting to the video path.
     */
    @Multipart
    @POST("api/upload/video")
    fun uploadVideo(@Part file: MultipartBody.Part): Call<Map<String, Any>>

    // ===== 留念台 =====
    @GET("api/memorial/list")
    fun memorialList(@Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Memorial detail pairs the memorial id with the viewing userId.
     */
    @GET("api/memorial/detail")
    fun memorialDetail(@Query("id") id: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Save uses one body map; the path gives no sign of separate create and update calls.
     */
    @POST("api/memorial/save")
    fun memorialSave(@Body body: Map<String, Any>): Call<Map<String, Any>>

    @POST("api/memorial/delete")
    fun memorialDelete(@Query("id") id: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/memorial/bow")
    fun memorialBow(@Query("memorialId") memorialId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Flower offerings send memorialId, userId and an Int flowerType, all in the query string.
     */
    @POST("api/memorial/flower")
    fun memorialFlower(@Query("memorialId") memorialId: Long, @Query("userId") userId: Long, @Query("flowerType") flowerType: Int): Call<Map<String, Any>>

    @GET("api/memorial/comment/list")
    fun memorialCommentList(@Query("memorialId") memorialId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Unlike the other comment-add calls, this body allows null values, so optional fields such as
     * a reply target may be set to null.
     */
    @POST("api/memorial/comment/add")
    fun memorialCommentAdd(@Body body: Map<String, Any?>): Call<Map<String, Any>>

    @POST("api/memorial/comment/delete")
    fun memorialCommentDelete(@Query("commentId") commentId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/memorial/comment/like")
    fun memorialCommentLike(@Query("commentId") commentId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    // ===== 宗亲生辰提醒 =====
    @GET("api/birthday/list")
    fun birthdayList(@Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Create and update allow nullable map values; delete below uses query ids instead.
     */
    @POST("api/birthday/create")
    fun birthdayCreate(@Body body: Map<String, Any?>): Call<Map<String, Any>>

    @POST("api/birthday/update")
    fun birthdayUpdate(@Body body: Map<String, Any?>): Call<Map<String, Any>>

    /**
     * Deletes a birthday entry by id with the owning userId in the query string.
     */
    @POST("api/birthday/delete")
    fun birthdayDelete(@Query("id") id: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    // ===== 姓氏起源 =====
    @GET("api/ai/surnameOrigin")
    fun aiSurnameOrigin(@Query("surname") surname: String, @Query("region") region: String, @Query("familyName") familyName: String, @Query("hallName") hallName: String = "", @Query("branch") branch: String = ""): Call<Map<String, Any>>



    /**
     * Saves the surname-origin content from a body map; detail, like and comment delete below use
     * query parameters.
     */
    @POST("api/surnameOrigin/save")
    fun surnameOriginSave(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Detail is keyed by familyId rather than by an origin id, with the viewer's userId added.
     */
    @GET("api/surnameOrigin/detail")
    fun surnameOriginDetail(@Query("familyId") familyId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/surnameOrigin/like")
    fun surnameOriginLike(@Query("familyId") familyId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Comments are added through a body map posted to the comment path itself, with no /add
     * suffix.
     */
    @POST("api/surnameOrigin/comment")
    fun surnameOriginComment(@Body body: Map<String, Any>): Call<Map<String, Any>>

    @POST("api/surnameOrigin/comment/delete")
    fun surnameOriginCommentDelete(@Query("commentId") commentId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/surnameOrigin/comment/like")
    fun surnameOriginCommentLike(@Query("commentId") commentId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    // ===== 钱包 =====
    @GET("api/wallet/my")
    fun walletMy(@Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * The path uses a hyphen (quota-transactions), unlike the camel-case paths elsewhere, so it
     * must be copied exactly.
     */
    @GET("api/wallet/quota-transactions")
    fun walletQuotaTransactions(@Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Wallet transactions are keyed only by userId, with no paging parameters.
     */
    @GET("api/wallet/transactions")
    fun walletTransactions(@Query("userId") userId: Long): Call<Map<String, Any>>

    // ===== AI =====
    @POST("api/ai/storyToIntro")
    fun aiStoryToIntro(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * The text to parse is supplied in the body map, so large inputs avoid the URL length that
     * query parameters would add.
     */
    @POST("api/ai/parseFamily")
    fun aiParseFamily(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Same body-map shape as aiParseFamily, posting to the parseMember path.
     */
    @POST("api/ai/parseMember")
    fun aiParseMember(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Posts free-form generated content as a body map.
     */
    @POST("api/ai/saveContent")
    fun aiSaveContent(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * hallName defaults to an empty string, which is still sent as hallName= rather than omitted;
     * Retrofit drops a query parameter only when its value is null.
     */
    @GET("api/ai/rule")
    fun aiRule(@Query("surname") surname: String, @Query("hallName") hallName: String = ""): Call<Map<String, Any>>

    /**
     * Preface, postscript and fanli generation take only a familyId, so the server works from
     * stored family data.
     */
    @GET("api/ai/preface")
    fun aiPreface(@Query("familyId") familyId: Long): Call<Map<String, Any>>

    @GET("api/ai/postscript")
    fun aiPostscript(@Query("familyId") familyId: Long): Call<Map<String, Any>>

    @GET("api/ai/fanli")
    fun aiFanli(@Query("familyId") familyId: Long): Call<Map<String, Any>>

    /**
     * All eight values are required and sent as query parameters; isAlive is an Int flag and the
     * dates are plain strings, so an empty death date goes out as deathDate=.
     */
    @GET("api/ai/intro")
    fun aiIntro(
        @Query("name") name: String,
        @Query("generation") generation: Int,
        @Query("generationName") generationName: String,
        @Query("birthDate") birthDate: String,
        @Query("deathDate") deathDate: String,
        @Query("isAlive") isAlive: Int,
        @Query("region") region: String,
        @Query("genderText") genderText: String,
    ): Call<Map<String, Any>>

    /**
     * Biography generation is keyed by memberId alone.
     */
    @GET("api/ai/biography")
    fun aiBiography(@Query("memberId") memberId: Long): Call<Map<String, Any>>

    /**
     * Six required query values; generation is an Int, while the other five are strings that are
     * sent empty rather than dropped when blank.
     */
    @GET("api/ai/masterIntro")
    fun aiMasterIntro(
        @Query("name") name: String,
        @Query("industry") industry: String,
        @Query("branch") branch: String,
        @Query("region") region: String,
        @Query("firstPersonName") firstPersonName: String,
        @Query("generation") generation: Int
    ): Call<Map<String, Any>>

    /**
     * Preface and postscript generation for a master take only the masterId.
     */
    @GET("api/ai/masterPreface")
    fun aiMasterPreface(@Query("masterId") masterId: Long): Call<Map<String, Any>>

    @GET("api/ai/masterPostscript")
    fun aiMasterPostscript(@Query("masterId") masterId: Long): Call<Map<String, Any>>

    /**
     * Chat messages go in a body map, so the conversation text does not appear in the URL.
     */
    @POST("api/ai/chat")
    fun aiChat(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Member lookup criteria are passed in a body map.
     */
    @POST("api/ai/findMembers")
    fun aiFindMembers(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * platform and versionCode are both required; versionCode is the caller's build number as an
     * Int.
     */
    @GET("api/app/version")
    fun appVersion(
        @Query("platform") platform: String,
        @Query("versionCode") versionCode: Int
    ): Call<Map<String, Any>>

    /**
     * Takes no parameters.
     */
    @GET("api/app/service")
    fun serviceInfo(): Call<Map<String, Any>>

    /**
     * Feedback content and any contact fields are carried in the body map.
     */
    @POST("api/feedback/submit")
    fun submitFeedback(@Body body: Map<String, Any>): Call<Map<String, Any>>

    // ===== 谱序 =====
    @POST("api/preface/create")
    fun createPreface(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Update takes a body map like create; delete, list and detail use query ids.
     */
    @POST("api/preface/update")
    fun updatePreface(@Body body: Map<String, Any>): Call<Map<String, Any>>

    @POST("api/preface/delete")
    fun deletePreface(@Query("id") id: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @GET("api/preface/list")
    fun prefaceList(@Query("familyId") familyId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @GET("api/preface/detail")
    fun prefaceDetail(@Query("id") id: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Likes a preface by its id only, with no user id.
     */
    @POST("api/preface/like")
    fun prefaceLike(@Query("prefaceId") prefaceId: Long): Call<Map<String, Any>>

    /**
     * The comment text is placed in the URL query string, and parentId is a required Long, so a
     * top-level comment still has to pass some id value.
     */
    @POST("api/preface/comment")
    fun prefaceComment(@Query("prefaceId") prefaceId: Long, @Query("content") content: String, @Query("parentId") parentId: Long): Call<Map<String, Any>>

    /**
     * Lists comments for one preface by its id alone.
     */
    @GET("api/preface/comments")
    fun prefaceComments(@Query("prefaceId") prefaceId: Long): Call<Map<String, Any>>

    /**
     * Deletes by commentId only, without a user id.
     */
    @POST("api/preface/comment/delete")
    fun prefaceCommentDelete(@Query("commentId") commentId: Long): Call<Map<String, Any>>

    // ===== 始祖图录 =====
    @POST("api/photo/create")
    fun createPhoto(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Photo update takes a body map, like create.
     */
    @POST("api/photo/update")
    fun updatePhoto(@Body body: Map<String, Any>): Call<Map<String, Any>>

    @POST("api/photo/delete")
    fun deletePhoto(@Query("id") id: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * category is an Int code, and all three values are required query parameters.
     */
    @GET("api/photo/list")
    fun photoList(@Query("familyId") familyId: Long, @Query("category") category: Int, @Query("userId") userId: Long): Call<Map<String, Any>>

    @GET("api/photo/ancestors")
    fun photoAncestors(@Query("familyId") familyId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Looks up ancestor photos by surname string instead of familyId.
     */
    @GET("api/photo/ancestorsBySurname")
    fun photoAncestorsBySurname(@Query("surname") surname: String, @Query("userId") userId: Long): Call<Map<String, Any>>

    // ===== 帖子 =====
    @POST("api/post/create")
    fun postCreate(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Post update takes a body map, like create; delete below uses query parameters.
     */
    @POST("api/post/update")
    fun postUpdate(@Body body: Map<String, Any>): Call<Map<String, Any>>

    @POST("api/post/delete")
    fun postDelete(@Query("postId") postId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * lastId is a paging cursor with no default here, so every caller must pass the first-page
     * value explicitly.
     */
    @GET("api/post/list")
    fun postList(@Query("type") type: Int, @Query("lastId") lastId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @GET("api/post/bySurname")
    fun postBySurname(@Query("surname") surname: String, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Post detail pairs the post id with the viewing userId.
     */
    @GET("api/post/detail")
    fun postDetail(@Query("id") id: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Reports a view with postId only, as a POST with an empty body.
     */
    @POST("api/post/view")
    fun postView(@Query("postId") postId: Long): Call<Map<String, Any>>

    /**
     * Likes a post with both postId and userId in the query string.
     */
    @POST("api/post/like")
    fun postLike(@Query("postId") postId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/post/report")
    @FormUrlEncoded
    fun postReport(@Field("postId") postId: Long, @Field("reason") reason: String, @Field("detail") detail: String = ""): Call<Map<String, Any>>

    /**
     * Search sends keyword, an Int type and the viewer's userId.
     */
    @GET("api/post/search")
    fun postSearch(@Query("keyword") keyword: String, @Query("type") type: Int, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * The request carries only ids and no desired state, so whether the post ends up collected or
     * uncollected is decided on the server from its current state.
     */
    @POST("api/post/collect/toggle")
    fun postCollectToggle(@Query("postId") postId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @GET("api/post/collect/my")
    fun postCollectMy(@Query("userId") userId: Long, @Query("type") type: Int): Call<Map<String, Any>>

    /**
     * limit defaults to 200, the largest default in this interface, so omitting it asks for up to
     * 200 received comments in one response.
     */
    @GET("api/post/receivedComments")
    fun postReceivedComments(@Query("userId") userId: Long, @Query("limit") limit: Int = 200): Call<Map<String, Any>>

    /**
     * Received likes are filtered by an Int type code as well as the user.
     */
    @GET("api/post/receivedLikes")
    fun postReceivedLikes(@Query("userId") userId: Long, @Query("type") type: Int): Call<Map<String, Any>>

    @GET("api/post/myCommentLikes")
    fun postMyCommentLikes(@Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * The user's own likes are filtered by an Int type code, as receivedLikes is.
     */
    @GET("api/post/myLikes")
    fun postMyLikes(@Query("userId") userId: Long, @Query("type") type: Int): Call<Map<String, Any>>

    /**
     * types is a single String, so several post types must be joined into one value by the caller;
     * viewerId is separate from userId, letting one user view another's posts.
     */
    @GET("api/post/my")
    fun myPosts(@Query("userId") userId: Long, @Query("kind") kind: Int, @Query("types") types: String, @Query("lastId") lastId: Long, @Query("viewerId") viewerId: Long): Call<Map<String, Any>>

    /**
     * New comments carry their text and targets in a body map.
     */
    @POST("api/post/comment/add")
    fun postCommentAdd(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * page defaults to 0 and size to 20, so a bare call fetches the first 20 comments.
     */
    @GET("api/post/comment/list")
    fun postCommentList(@Query("postId") postId: Long, @Query("userId") userId: Long, @Query("page") page: Int = 0, @Query("size") size: Int = 20): Call<Map<String, Any>>

    /**
     * Comment like and delete both send commentId and userId in the query string.
     */
    @POST("api/post/comment/like")
    fun postCommentLike(@Query("commentId") commentId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/post/comment/delete")
    fun postCommentDelete(@Query("commentId") commentId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    // ===== 短剧 =====
    @GET("api/shortPlay/list")
    fun shortPlayList(@Query("category") category: String?, @Query("lastId") lastId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Short-play search sends only a keyword, with no user or cursor.
     */
    @GET("api/shortPlay/search")
    fun shortPlaySearch(@Query("keyword") keyword: String): Call<Map<String, Any>>

    /**
     * Detail and playList both key on playId plus the viewing userId.
     */
    @GET("api/shortPlay/detail")
    fun shortPlayDetail(@Query("playId") playId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @GET("api/shortPlay/playList")
    fun shortPlayPlayList(@Query("playId") playId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Counts an episode view by episodeId only, as a POST with an empty body.
     */
    @POST("api/shortPlay/episodeView")
    fun shortPlayEpisodeView(@Query("episodeId") episodeId: Long): Call<Map<String, Any>>

    /**
     * Like and collect toggles send only ids, so the resulting state is decided on the server, as
     * with postCollectToggle.
     */
    @POST("api/shortPlay/like/toggle")
    fun shortPlayLikeToggle(@Query("playId") playId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/shortPlay/collect/toggle")
    fun shortPlayCollectToggle(@Query("playId") playId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Watch progress goes in a body map rather than query parameters.
     */
    @POST("api/shortPlay/progress")
    fun shortPlayProgress(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Same default paging as postCommentList: page 0 and size 20.
     */
    @GET("api/shortPlay/comment/list")
    fun shortPlayCommentList(@Query("playId") playId: Long, @Query("userId") userId: Long, @Query("page") page: Int = 0, @Query("size") size: Int = 20): Call<Map<String, Any>>

    /**
     * Short-play comments carry their text and targets in a body map.
     */
    @POST("api/shortPlay/comment/add")
    fun shortPlayCommentAdd(@Body body: Map<String, Any>): Call<Map<String, Any>>

    @POST("api/shortPlay/comment/like")
    fun shortPlayCommentLike(@Query("commentId") commentId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Deletes a short-play comment by commentId, with the acting userId.
     */
    @POST("api/shortPlay/comment/delete")
    fun shortPlayCommentDelete(@Query("commentId") commentId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Records a share for a play id only.
     */
    @POST("api/shortPlay/share")
    fun shortPlayShare(@Query("playId") playId: Long): Call<Map<String, Any>>

    // ===== 短剧中心 =====
    @GET("api/shortPlay/comment/myComments")
    fun shortPlayMyComments(@Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * The personal short-play lists below each take only userId and have no paging parameters.
     */
    @GET("api/shortPlay/comment/received")
    fun shortPlayCommentReceived(@Query("userId") userId: Long): Call<Map<String, Any>>

    @GET("api/shortPlay/myCollects")
    fun shortPlayMyCollects(@Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Viewing history is fetched in one request keyed by userId.
     */
    @GET("api/shortPlay/myHistory")
    fun shortPlayMyHistory(@Query("userId") userId: Long): Call<Map<String, Any>>

    @GET("api/shortPlay/myLikes")
    fun shortPlayMyLikes(@Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Lists the user's shares, keyed only by userId.
     */
    @GET("api/shortPlay/myShares")
    fun shortPlayMyShares(@Query("userId") userId: Long): Call<Map<String, Any>>

    // ===== 分享奖励 =====
    @GET("api/share/state")
    fun shareState(@Query("targetType") targetType: Int, @Query("targetId") targetId: Long): Call<Map<String, Any>>

    /**
     * targetType and channel are Int codes chosen by the caller; no user id is sent with the
     * reward request.
     */
    @POST("api/share/reward")
    fun shareReward(@Query("targetType") targetType: Int, @Query("targetId") targetId: Long, @Query("channel") channel: Int): Call<Map<String, Any>>

    // ===== 推广员 =====
    @POST("api/promoter/apply")
    fun promoterApply(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Promoter status is fetched by userId alone.
     */
    @GET("api/promoter/my")
    fun promoterMy(@Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Referral, commission list and team recharge calls default limit to 100.
     */
    @GET("api/promoter/referrals")
    fun promoterReferrals(@Query("userId") userId: Long, @Query("limit") limit: Int = 100): Call<Map<String, Any>>

    @GET("api/promoter/commission/list")
    fun promoterCommissionList(@Query("userId") userId: Long, @Query("limit") limit: Int = 100): Call<Map<String, Any>>

    /**
     * The commission summary has no limit parameter.
     */
    @GET("api/promoter/commission/summary")
    fun promoterCommissionSummary(@Query("userId") userId: Long): Call<Map<String, Any>>

    @GET("api/promoter/team/recharge")
    fun promoterTeamRecharge(@Query("userId") userId: Long, @Query("limit") limit: Int = 100): Call<Map<String, Any>>

    /**
     * Withdrawal details travel in a body map.
     */
    @POST("api/promoter/withdraw/apply")
    fun promoterWithdrawApply(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Lists withdrawals by userId, with no paging parameters.
     */
    @GET("api/promoter/withdraw/list")
    fun promoterWithdrawList(@Query("userId") userId: Long): Call<Map<String, Any>>

    // ===== 红包 =====
    @POST("api/redPacket/send")
    fun redPacketSend(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Detail and grab both key on packetId plus the acting userId.
     */
    @GET("api/redPacket/detail")
    fun redPacketDetail(@Query("packetId") packetId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Grabbing is a POST with both ids in the query string and no body.
     */
    @POST("api/redPacket/grab")
    fun redPacketGrab(@Query("packetId") packetId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Lists red packets for one user.
     */
    @GET("api/redPacket/my")
    fun redPacketMy(@Query("userId") userId: Long): Call<Map<String, Any>>

    // ===== 支付宝 =====
    @POST("api/pay/ali/create")
    fun payAliCreate(@Query("userId") userId: Long, @Query("productId") productId: Long): Call<Map<String, Any>>

    /**
     * The coin amount is an Int sent in the query string along with userId.
     */
    @POST("api/pay/ali/createCoin")
    fun payAliCreateCoin(@Query("userId") userId: Long, @Query("coinAmount") coinAmount: Int): Call<Map<String, Any>>

    // ===== 微信支付 =====
    @POST("api/pay/wx/create")
    fun payWxCreate(@Query("productId") productId: Long): Call<Map<String, Any>>

    /**
     * Unlike the ali variants, the wx create calls carry no userId parameter, only the product id
     * or coin amount.
     */
    @POST("api/pay/wx/createCoin")
    fun payWxCreateCoin(@Query("coinAmount") coinAmount: Int): Call<Map<String, Any>>

    // ===== 支付轮询 =====
    @GET("api/pay/order/status")
    fun payOrderStatus(@Query("orderNo") orderNo: String, @Query("userId") userId: Long): Call<Map<String, Any>>

    // ===== IM 聊天 =====
    @GET("api/user/searchByPhone")
    fun searchUserByPhone(@Query("phone") phone: String, @Query("currentUserId") currentUserId: Long): Call<Map<String, Any>>

    /**
     * Returns a profile for the given userId.
     */
    @GET("api/user/profile")
    fun userProfile(@Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Profile fields go in a body map that allows null values.
     */
    @POST("api/user/updateProfile")
    fun updateProfile(@Body body: Map<String, Any?>): Call<Map<String, Any>>

    /**
     * msgPermission is an Int code sent as a query parameter.
     */
    @POST("api/user/updateMsgPermission")
    fun updateMsgPermission(@Query("userId") userId: Long, @Query("msgPermission") msgPermission: Int): Call<Map<String, Any>>

    /**
     * User search names the viewer currentUserId, as searchUserByPhone does.
     */
    @GET("api/user/search")
    fun userSearch(@Query("keyword") keyword: String, @Query("currentUserId") currentUserId: Long): Call<Map<String, Any>>

    /**
     * Checks greeting status by targetUserId alone, with no user id for the sender.
     */
    @GET("api/user/greetStatus")
    fun greetStatus(@Query("targetUserId") targetUserId: Long): Call<Map<String, Any>>

    /**
     * The greeting text travels in the URL query string.
     */
    @POST("api/user/greet")
    fun greet(@Query("targetUserId") targetUserId: Long, @Query("text") text: String): Call<Map<String, Any>>

    /**
     * follow and unfollow take both the acting userId and targetUserId.
     */
    @POST("api/user/follow")
    fun follow(@Query("userId") userId: Long, @Query("targetUserId") targetUserId: Long): Call<Map<String, Any>>

    @POST("api/user/unfollow")
    fun unfollow(@Query("userId") userId: Long, @Query("targetUserId") targetUserId: Long): Call<Map<String, Any>>

    @GET("api/user/isFollowing")
    fun isFollowing(@Query("userId") userId: Long, @Query("targetUserId") targetUserId: Long): Call<Map<String, Any>>

    /**
     * Removing a follower sends only targetUserId.
     */
    @POST("api/user/removeFollower")
    fun removeFollower(@Query("targetUserId") targetUserId: Long): Call<Map<String, Any>>

    @GET("api/user/followers")
    fun followers(@Query("userId") userId: Long): Call<Map<String, Any>>

    @GET("api/user/following")
    fun following(@Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Returns ids rather than full user entries, for cheap follow checks.
     */
    @GET("api/user/followingIds")
    fun followingIds(@Query("userId") userId: Long): Call<Map<String, Any>>

    @GET("api/user/stats")
    fun userStats(@Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Badge counts are fetched by userId alone.
     */
    @GET("api/user/badgeCounts")
    fun userBadgeCounts(@Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Marks one Int-coded category as read for the user; chat, group and system messages have
     * their own markRead endpoints below.
     */
    @POST("api/user/markRead")
    fun userMarkRead(
        @Query("userId") userId: Long,
        @Query("type") type: Int
    ): Call<Map<String, Any>>

    /**
     * Friend requests send their details in a body map.
     */
    @POST("api/friend/apply")
    fun friendApply(@Body body: Map<String, Any>): Call<Map<String, Any>>

    @GET("api/friend/requests")
    fun friendRequests(@Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Accept and reject key on relationId, the id of the request record, not on the other user.
     */
    @POST("api/friend/accept")
    fun friendAccept(@Query("relationId") relationId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/friend/reject")
    fun friendReject(@Query("relationId") relationId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @GET("api/friend/list")
    fun friendList(@Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Checks the relation between userId and targetUserId.
     */
    @GET("api/friend/check")
    fun friendCheck(@Query("userId") userId: Long, @Query("targetUserId") targetUserId: Long): Call<Map<String, Any>>

    /**
     * The remark text is placed in the URL query string.
     */
    @POST("api/friend/remark")
    fun friendRemark(@Query("userId") userId: Long, @Query("friendId") friendId: Long, @Query("remark") remark: String): Call<Map<String, Any>>

    /**
     * block names the other user friendId, while unblock names it targetUserId; each call must use
     * its own parameter name.
     */
    @POST("api/friend/block")
    fun friendBlock(@Query("userId") userId: Long, @Query("friendId") friendId: Long): Call<Map<String, Any>>

    @POST("api/friend/unblock")
    fun friendUnblock(@Query("userId") userId: Long, @Query("targetUserId") targetUserId: Long): Call<Map<String, Any>>

    /**
     * Lists users blocked by the given userId.
     */
    @GET("api/friend/blockList")
    fun friendBlockList(@Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/friend/delete")
    fun friendDelete(@Query("userId") userId: Long, @Query("friendId") friendId: Long): Call<Map<String, Any>>

    /**
     * Chat messages are posted as a body map.
     */
    @POST("api/chat/send")
    fun sendMessage(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Marks one direct conversation, identified by the pair of users, as read.
     */
    @POST("api/chat/markRead")
    fun markRead(@Query("userId") userId: Long, @Query("targetUserId") targetUserId: Long): Call<Map<String, Any>>

    @GET("api/chat/conversations")
    fun conversations(@Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * History uses beforeId while chatNew uses lastId, giving separate cursors for earlier and
     * later messages around what the client already holds.
     */
    @GET("api/chat/history")
    fun chatHistory(@Query("userId") userId: Long, @Query("targetUserId") targetUserId: Long, @Query("beforeId") beforeId: Long): Call<Map<String, Any>>

    @GET("api/chat/new")
    fun chatNew(@Query("userId") userId: Long, @Query("targetUserId") targetUserId: Long, @Query("lastId") lastId: Long): Call<Map<String, Any>>

    /**
     * chatRecent sends no cursor, only the two user ids.
     */
    @GET("api/chat/recent")
    fun chatRecent(@Query("userId") userId: Long, @Query("targetUserId") targetUserId: Long): Call<Map<String, Any>>

    /**
     * Revoke and delete take the same messageId and userId pair but hit different paths.
     */
    @POST("api/chat/revoke")
    fun chatRevoke(@Query("messageId") messageId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/chat/delete")
    fun chatDeleteMessage(@Query("messageId") messageId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Searches the user's messages by keyword.
     */
    @GET("api/chat/searchMessages")
    fun chatSearchMessages(@Query("userId") userId: Long, @Query("keyword") keyword: String): Call<Map<String, Any>>

    // ===== 群聊 =====
    @GET("api/group/myGroups")
    fun myGroups(@Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Looks up the group tied to one family, with the viewer's userId.
     */
    @GET("api/group/byFamily")
    fun groupByFamily(@Query("familyId") familyId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @GET("api/group/detail")
    fun groupDetail(@Query("groupId") groupId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Member listing takes only groupId, with no viewer id.
     */
    @GET("api/group/members")
    fun groupMembers(@Query("groupId") groupId: Long): Call<Map<String, Any>>

    @GET("api/group/recent")
    fun groupRecent(@Query("groupId") groupId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Same lastId cursor pattern as chatNew, scoped to a group.
     */
    @GET("api/group/new")
    fun groupNew(@Query("groupId") groupId: Long, @Query("userId") userId: Long, @Query("lastId") lastId: Long): Call<Map<String, Any>>

    /**
     * Retrofit expands a List query value into one friendIds parameter per element, so listOf(3L,
     * 5L) sends friendIds=3&friendIds=5; a null list or null name omits that parameter entirely.
     */
    @POST("api/group/create")
    fun groupCreate(@Query("userId") userId: Long, @Query("friendIds") friendIds: List<Long>?, @Query("name") name: String?): Call<Map<String, Any>>

    /**
     * Join and quit key on groupId plus the acting userId.
     */
    @POST("api/group/join")
    fun groupJoin(@Query("groupId") groupId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/group/quit")
    fun groupQuit(@Query("groupId") groupId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Group messages are posted as a body map, like sendMessage.
     */
    @POST("api/group/send")
    fun groupSend(@Body body: Map<String, Any>): Call<Map<String, Any>>

    @POST("api/group/revoke")
    fun groupRevoke(@Query("messageId") messageId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Deletes one group message by messageId, with the acting userId.
     */
    @POST("api/group/delete")
    fun groupDeleteMessage(@Query("messageId") messageId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Marks a whole group as read for the user, keyed by groupId.
     */
    @POST("api/group/markRead")
    fun groupMarkRead(@Query("groupId") groupId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * userId is the actor and targetUserId the member being removed.
     */
    @POST("api/group/kick")
    fun groupKick(@Query("groupId") groupId: Long, @Query("userId") userId: Long, @Query("targetUserId") targetUserId: Long): Call<Map<String, Any>>

    @POST("api/group/apply")
    fun groupApply(@Query("groupId") groupId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Approve and reject name the requester applicantId, separate from the acting userId.
     */
    @POST("api/group/approve")
    fun groupApprove(@Query("groupId") groupId: Long, @Query("userId") userId: Long, @Query("applicantId") applicantId: Long): Call<Map<String, Any>>

    @POST("api/group/reject")
    fun groupReject(@Query("groupId") groupId: Long, @Query("userId") userId: Long, @Query("applicantId") applicantId: Long): Call<Map<String, Any>>

    /**
     * Here the actor is operatorId rather than userId.
     */
    @POST("api/group/invite")
    fun groupInvite(@Query("groupId") groupId: Long, @Query("operatorId") operatorId: Long, @Query("targetUserId") targetUserId: Long): Call<Map<String, Any>>

    /**
     * Nickname, name and announcement updates all pass their text in the URL query string.
     */
    @POST("api/group/setNickname")
    fun groupSetNickname(@Query("groupId") groupId: Long, @Query("userId") userId: Long, @Query("nickname") nickname: String): Call<Map<String, Any>>

    @POST("api/group/updateName")
    fun groupUpdateName(@Query("groupId") groupId: Long, @Query("userId") userId: Long, @Query("name") name: String): Call<Map<String, Any>>

    @POST("api/group/updateAnnouncement")
    fun groupUpdateAnnouncement(@Query("groupId") groupId: Long, @Query("userId") userId: Long, @Query("announcement") announcement: String): Call<Map<String, Any>>

    /**
     * Restore and disband both take groupId and the acting userId.
     */
    @POST("api/group/restore")
    fun groupRestore(@Query("groupId") groupId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/group/disband")
    fun groupDisband(@Query("groupId") groupId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @GET("api/group/myNickname")
    fun groupMyNickname(@Query("groupId") groupId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Reports the user's own join application for one group.
     */
    @GET("api/group/myApply")
    fun groupMyApply(@Query("groupId") groupId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    // ===== 消息 =====
    @GET("api/message/list")
    fun messageList(@Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Returns the unread message count for one user.
     */
    @GET("api/message/unreadCount")
    fun messageUnreadCount(@Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Marks all of the user's messages as read, while markOneRead below targets a single id.
     */
    @POST("api/message/markRead")
    fun messageMarkRead(@Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/message/markOneRead")
    fun messageMarkOneRead(@Query("id") id: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Deletes one message by id, with the owning userId.
     */
    @POST("api/message/delete")
    fun messageDelete(@Query("id") id: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * A generic like where type is a String naming the comment kind; it sends no user id, unlike
     * the per-feature comment-like calls.
     */
    @POST("api/comment/like")
    fun commentLike(@Query("type") type: String, @Query("commentId") commentId: Long): Call<Map<String, Any>>

    // ===== 词条 =====
    @GET("api/hero/list")
    fun heroList(@Query("category") category: Int, @Query("lastId") lastId: Long = 0, @Query("size") size: Int = 30, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Hero search sends keyword and the viewer's userId.
     */
    @GET("api/hero/search")
    fun heroSearch(@Query("keyword") keyword: String, @Query("userId") userId: Long): Call<Map<String, Any>>

    @GET("api/hero/detail")
    fun heroDetail(@Query("id") id: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Bow and flower mirror the ancestor versions, keyed by heroId.
     */
    @POST("api/hero/bow")
    fun heroBow(@Query("heroId") heroId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/hero/flower")
    fun heroFlower(@Query("heroId") heroId: Long, @Query("userId") userId: Long, @Query("flowerType") flowerType: Int): Call<Map<String, Any>>

    /**
     * limit defaults to 6, as in the other recent-flower calls.
     */
    @GET("api/hero/flowers")
    fun heroRecentFlowers(@Query("heroId") heroId: Long, @Query("limit") limit: Int = 6): Call<Map<String, Any>>

    @GET("api/hero/comment/list")
    fun heroCommentList(@Query("heroId") heroId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Hero comments carry their text and targets in a body map.
     */
    @POST("api/hero/comment/add")
    fun heroCommentAdd(@Body body: Map<String, Any>): Call<Map<String, Any>>

    @POST("api/hero/comment/delete")
    fun heroCommentDelete(@Query("commentId") commentId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/hero/comment/like")
    fun heroCommentLike(@Query("commentId") commentId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Fetches the latest comment for one hero, with the viewer's userId.
     */
    @GET("api/hero/comment/latest")
    fun heroCommentLatest(@Query("heroId") heroId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    // ===== 家谱收藏 =====
    @POST("api/family/collect/toggle")
    fun familyCollectToggle(
        @Query("userId") userId: Long,
        @Query("familyId") familyId: Long
    ): Call<Map<String, Any>>

    /**
     * Lists the families the user has collected.
     */
    @GET("api/family/collect/list")
    fun familyCollectList(
        @Query("userId") userId: Long
    ): Call<Map<String, Any>>

    /**
     * Checks one user and family pair without changing it.
     */
    @GET("api/family/collect/isCollected")
    fun familyIsCollected(
        @Query("userId") userId: Long,
        @Query("familyId") familyId: Long
    ): Call<Map<String, Any>>

    // ===== Master 关注 =====
    @POST("api/master/follow")
    fun masterFollow(@Query("masterId") masterId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Unfollow mirrors masterFollow with the same two ids.
     */
    @POST("api/master/unfollow")
    fun masterUnfollow(@Query("masterId") masterId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Lists the masters the user follows.
     */
    @GET("api/master/myFollows")
    fun masterMyFollows(@Query("userId") userId: Long): Call<Map<String, Any>>

    // ===== Master =====
    @GET("api/master/list")
    fun masterList(@Query("userId") userId: Long, @Query("mineOnly") mineOnly: Boolean = false): Call<Map<String, Any>>

    /**
     * Master search sends keyword and the viewer's userId.
     */
    @GET("api/master/search")
    fun masterSearch(@Query("keyword") keyword: String, @Query("userId") userId: Long): Call<Map<String, Any>>

    @GET("api/master/detail")
    fun masterDetail(@Query("id") id: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Save takes a nullable-valued map, so one call may cover new and existing masters depending
     * on the keys sent.
     */
    @POST("api/master/save")
    fun masterSave(@Body body: Map<String, Any?>): Call<Map<String, Any>>

    @POST("api/master/delete")
    fun masterDelete(@Query("id") id: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * The first member's data is posted as a body map.
     */
    @POST("api/master/firstMember")
    fun masterFirstMember(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Fetches the member tree for a master, with the viewer's userId.
     */
    @GET("api/master/tree")
    fun masterTree(@Query("masterId") masterId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Preface and postscript text go in the query string, so long text lengthens the URL.
     */
    @POST("api/master/updatePreface")
    fun masterUpdatePreface(@Query("masterId") masterId: Long, @Query("userId") userId: Long, @Query("preface") preface: String): Call<Map<String, Any>>

    @POST("api/master/updatePostscript")
    fun masterUpdatePostscript(@Query("masterId") masterId: Long, @Query("userId") userId: Long, @Query("postscript") postscript: String): Call<Map<String, Any>>

    /**
     * field names which section to change and value carries its new text; both are free strings
     * checked only by the server.
     */
    @POST("api/master/updateSection")
    fun masterUpdateSection(@Query("masterId") masterId: Long, @Query("field") field: String, @Query("value") value: String): Call<Map<String, Any>>

    /**
     * kind is a String that selects which section list to return.
     */
    @GET("api/master/section/list")
    fun masterSectionList(@Query("masterId") masterId: Long, @Query("kind") kind: String): Call<Map<String, Any>>

    /**
     * All eight values become form fields; author and prefaceDate default to empty strings and are
     * still sent as empty fields, not left out.
     */
    @FormUrlEncoded
    @POST("api/master/section/save")
    fun masterSectionSave(
        @Field("masterId") masterId: Long,
        @Field("id") id: Long,
        @Field("kind") kind: String,
        @Field("name") name: String,
        @Field("content") content: String,
        @Field("images") images: String,
        @Field("author") author: String = "",
        @Field("prefaceDate") prefaceDate: String = ""
    ): Call<Map<String, Any>>

    /**
     * Form-encoded like section save, with just masterId and id.
     */
    @FormUrlEncoded
    @POST("api/master/section/delete")
    fun masterSectionDelete(@Field("masterId") masterId: Long, @Field("id") id: Long): Call<Map<String, Any>>

    // Master 简介
    @POST("api/master/intro/update")
    fun masterIntroUpdate(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Likes a master's intro by masterId alone.
     */
    @POST("api/master/intro/like")
    fun masterIntroLike(@Query("masterId") masterId: Long): Call<Map<String, Any>>

    @GET("api/master/intro/comments")
    fun masterIntroComments(@Query("masterId") masterId: Long): Call<Map<String, Any>>

    /**
     * Intro comments carry their text in a body map; deletion below needs only commentId.
     */
    @POST("api/master/intro/comment/add")
    fun masterIntroCommentAdd(@Body body: Map<String, Any>): Call<Map<String, Any>>

    @POST("api/master/intro/comment/delete")
    fun masterIntroCommentDelete(@Query("commentId") commentId: Long): Call<Map<String, Any>>

    // Master 成员
    @POST("api/master/member/create")
    fun masterMemberCreate(@Body body: Map<String, Any?>): Call<Map<String, Any>>

    /**
     * Update allows null map values, like masterMemberCreate.
     */
    @POST("api/master/member/update")
    fun masterMemberUpdate(@Body body: Map<String, Any?>): Call<Map<String, Any>>

    @POST("api/master/member/delete")
    fun masterMemberDelete(@Query("memberId") memberId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Master member detail takes memberId only.
     */
    @GET("api/master/member/detail")
    fun masterMemberDetail(@Query("memberId") memberId: Long): Call<Map<String, Any>>

    @GET("api/master/member/search")
    fun masterMemberSearch(@Query("masterId") masterId: Long, @Query("keyword") keyword: String): Call<Map<String, Any>>

    /**
     * The new order is carried in a body map, like memberReorderSiblings.
     */
    @POST("api/master/member/reorder")
    fun masterMemberReorder(@Body body: Map<String, Any>): Call<Map<String, Any>>

    @POST("api/master/memberClaim/apply")
    fun masterMemberClaimApply(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Claim detail pairs claimId with the viewing userId.
     */
    @GET("api/master/memberClaim/detail")
    fun masterMemberClaimDetail(@Query("claimId") claimId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Lists the caller's claims for one master; no user id is sent.
     */
    @GET("api/master/memberClaim/my")
    fun masterMemberClaimMy(@Query("masterId") masterId: Long): Call<Map<String, Any>>

    @POST("api/master/memberClaim/accept")
    fun masterMemberClaimAccept(@Query("claimId") claimId: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * reason defaults to an empty string, which is still sent as reason= when omitted.
     */
    @POST("api/master/memberClaim/reject")
    fun masterMemberClaimReject(@Query("claimId") claimId: Long, @Query("userId") userId: Long, @Query("reason") reason: String = ""): Call<Map<String, Any>>

    // Master 委员会
    @POST("api/master/committee/invite")
    fun masterCommitteeInvite(@Query("masterId") masterId: Long, @Query("phone") phone: String, @Query("operatorId") operatorId: Long, @Query("role") role: Int): Call<Map<String, Any>>

    /**
     * The master committee calls mirror the family committee calls above, with masterId in place
     * of familyId.
     */
    @POST("api/master/committee/inviteByUser")
    fun masterCommitteeInviteByUser(@Query("masterId") masterId: Long, @Query("targetUserId") targetUserId: Long, @Query("operatorId") operatorId: Long, @Query("role") role: Int): Call<Map<String, Any>>

    @GET("api/master/committee/myInvites")
    fun masterMyInvites(@Query("userId") userId: Long): Call<Map<String, Any>>

    /**
     * Accept and reject key the invite by its id plus the responding userId.
     */
    @POST("api/master/committee/accept")
    fun masterCommitteeAccept(@Query("id") id: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @POST("api/master/committee/reject")
    fun masterCommitteeReject(@Query("id") id: Long, @Query("userId") userId: Long): Call<Map<String, Any>>

    @GET("api/master/committee/list")
    fun masterCommitteeList(@Query("masterId") masterId: Long, @Query("currentUserId") currentUserId: Long): Call<Map<String, Any>>

    /**
     * userId is the member being removed and operatorId the actor, as in committeeRemove.
     */
    @POST("api/master/committee/remove")
    fun masterCommitteeRemove(@Query("masterId") masterId: Long, @Query("userId") userId: Long, @Query("operatorId") operatorId: Long, @Query("role") role: Int): Call<Map<String, Any>>

    @POST("api/master/committee/selfLeave")
    fun masterCommitteeSelfLeave(@Query("masterId") masterId: Long): Call<Map<String, Any>>

    /**
     * Passes the role to hand over as an Int, like committeeTransfer.
     */
    @POST("api/master/committee/transfer")
    fun masterCommitteeTransfer(@Query("masterId") masterId: Long, @Query("targetUserId") targetUserId: Long, @Query("role") role: Int): Call<Map<String, Any>>

    @POST("api/master/committee/transferFounder")
    fun masterCommitteeTransferFounder(@Query("masterId") masterId: Long, @Query("targetUserId") targetUserId: Long): Call<Map<String, Any>>

    // Master 动态
    @GET("api/master/news/list")
    fun masterNewsList(@Query("masterId") masterId: Long): Call<Map<String, Any>>

    /**
     * News detail, delete and comments key on newsId only.
     */
    @GET("api/master/news/detail")
    fun masterNewsDetail(@Query("newsId") newsId: Long): Call<Map<String, Any>>

    @POST("api/master/news/create")
    fun masterNewsCreate(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * News update takes a body map, like create.
     */
    @POST("api/master/news/update")
    fun masterNewsUpdate(@Body body: Map<String, Any>): Call<Map<String, Any>>

    @POST("api/master/news/delete")
    fun masterNewsDelete(@Query("newsId") newsId: Long): Call<Map<String, Any>>

    @GET("api/master/news/comments")
    fun masterNewsComments(@Query("newsId") newsId: Long): Call<Map<String, Any>>

    /**
     * News comments carry their text in a body map.
     */
    @POST("api/master/news/comment/add")
    fun masterNewsCommentAdd(@Body body: Map<String, Any>): Call<Map<String, Any>>

    @POST("api/master/news/comment/delete")
    fun masterNewsCommentDelete(@Query("commentId") commentId: Long): Call<Map<String, Any>>

    // Master 查看申请
    @FormUrlEncoded
    @POST("api/master/viewApply")
    fun masterViewApply(
        @Field("masterId") masterId: Long,
        @Field("realName") realName: String,
        @Field("phone") phone: String,
        @Field("reason") reason: String
    ): Call<Map<String, Any>>

    /**
     * approve is sent as the form text true or false, and days and rejectReason are required even
     * when they do not apply to the chosen outcome.
     */
    @FormUrlEncoded
    @POST("api/master/viewApply/handle")
    fun masterViewApplyHandle(
        @Field("applyId") applyId: Long,
        @Field("approve") approve: Boolean,
        @Field("days") days: Int,
        @Field("rejectReason") rejectReason: String
    ): Call<Map<String, Any>>

    /**
     * Lists view applications for a master, with no user id sent.
     */
    @GET("api/master/viewApply/list")
    fun masterViewApplyList(@Query("masterId") masterId: Long): Call<Map<String, Any>>

    /**
     * Reports the caller's own view status, with no user id parameter.
     */
    @GET("api/master/viewMyStatus")
    fun masterViewMyStatus(@Query("masterId") masterId: Long): Call<Map<String, Any>>

    // ===== 同宗 =====
    @GET("api/clan/hall/list")
    fun clanHallList(@Query("keyword") keyword: String?, @Query("surname") surname: String?, @Query("province") province: String?, @Query("limit") limit: Int): Call<Map<String, Any>>

    /**
     * Hall, activity and association detail each take only the record id.
     */
    @GET("api/clan/hall/detail")
    fun clanHallDetail(@Query("id") id: Long): Call<Map<String, Any>>

    /**
     * Filters are nullable, so passing null drops that query parameter, while limit is required.
     */
    @GET("api/clan/activity/list")
    fun clanActivityList(@Query("keyword") keyword: String?, @Query("surname") surname: String?, @Query("type") type: String?, @Query("limit") limit: Int): Call<Map<String, Any>>

    @GET("api/clan/activity/detail")
    fun clanActivityDetail(@Query("id") id: Long): Call<Map<String, Any>>

    /**
     * Uses the same nullable-filter pattern as the hall and activity lists, with scope as a free
     * string.
     */
    @GET("api/clan/assoc/list")
    fun clanAssocList(@Query("keyword") keyword: String?, @Query("surname") surname: String?, @Query("scope") scope: String?, @Query("limit") limit: Int): Call<Map<String, Any>>

    @GET("api/clan/assoc/detail")
    fun clanAssocDetail(@Query("id") id: Long): Call<Map<String, Any>>

    /**
     * postType is an Int and required, unlike the nullable string filters beside it.
     */
    @GET("api/clan/seek/list")
    fun clanSeekList(@Query("keyword") keyword: String?, @Query("surname") surname: String?, @Query("postType") postType: Int, @Query("limit") limit: Int): Call<Map<String, Any>>

    @GET("api/clan/seek/detail")
    fun clanSeekDetail(@Query("id") id: Long): Call<Map<String, Any>>

    /**
     * Takes no parameters, so the request names no user.
     */
    @GET("api/clan/seek/mine")
    fun clanSeekMine(): Call<Map<String, Any>>

    /**
     * Seek posts are created from a body map.
     */
    @POST("api/clan/seek/add")
    fun clanSeekAdd(@Body body: Map<String, Any>): Call<Map<String, Any>>

    /**
     * Deletes a seek post by id only.
     */
    @POST("api/clan/seek/delete")
    fun clanSeekDelete(@Query("id") id: Long): Call<Map<String, Any>>
}
