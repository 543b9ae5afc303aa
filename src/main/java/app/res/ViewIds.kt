/*
 * Gives each view id a Kotlin constant under the same name as its R.id entry, so screens can refer
 * to ids through one object; ConfirmPaymentFragment, for one, hides ViewIds.newWallet. Each entry
 * is a const val, which compiles only while the R.id field it copies is itself a compile-time
 * constant, and the value is inlined at each use.
 */
package app.res

import com.passportparking.mobile.motu.R

/** The view ids that the screens look up, by their layout names. */
object ViewIds {
    const val acceptButton = R.id.acceptButton
    const val accentBackground = R.id.accentBackground
    const val addTime = R.id.addTime
    /**
     * Resource names are case-sensitive, so APP_BAR and the appBar below are two separate ids,
     * each from its own layout entry; a lookup must use the one its layout declares.
     */
    const val APP_BAR = R.id.APP_BAR
    const val appBar = R.id.appBar
    const val balanceText = R.id.balanceText
    const val bookAndPayButton = R.id.bookAndPayButton
    const val cardInputLayout = R.id.cardInputLayout
    const val cardName = R.id.cardName
    const val cardNumberEditText = R.id.cardNumberEditText
    const val closeButton = R.id.closeButton
    const val collapsingToolbar = R.id.collapsingToolbar
    const val confirmButton = R.id.confirmButton
    const val contentLayout = R.id.contentLayout
    const val cvvEditText = R.id.cvvEditText
    const val cvvInputLayout = R.id.cvvInputLayout
    const val detailsContainer = R.id.detailsContainer
    const val detailsView = R.id.detailsView
    const val directionsButton = R.id.directionsButton
    const val endTimeText = R.id.endTimeText
    const val expirationEditText = R.id.expirationEditText
    const val expirationInputLayout = R.id.expirationInputLayout
    const val expiredSessionCard = R.id.expiredSessionCard
    const val expiredSpaceVehicleText = R.id.expiredSpaceVehicleText
    const val expiredZoneText = R.id.expiredZoneText
    const val fundingSourceText = R.id.fundingSourceText
    const val fundTitle = R.id.fundTitle
    const val fundWalletContainer = R.id.fundWalletContainer
    const val loading = R.id.loading
    const val loadingCircle = R.id.loadingCircle
    const val mapLegendList = R.id.mapLegendList
    const val merchantOfRecordLayout = R.id.merchantOfRecordLayout
    const val nearbyZonesBottomSheetContainer = R.id.nearbyZonesBottomSheetContainer
    const val nearbyZonesBottomSheetContent = R.id.nearbyZonesBottomSheetContent
    /**
     * ConfirmPaymentFragment.refreshWalletView finds the view by this id and sets it GONE, so the
     * confirm layout must contain it.
     */
    const val newWallet = R.id.newWallet
    const val nicknameEditText = R.id.nicknameEditText
    const val noSessionsText = R.id.noSessionsText
    const val paymentInfoRequiredText = R.id.paymentInfoRequiredText
    const val paymentSelector = R.id.paymentSelector
    const val poiAddressText = R.id.poiAddressText
    const val poiDetailsBottomSheetContent = R.id.poiDetailsBottomSheetContent
    const val poiDetailsContainer = R.id.poiDetailsContainer
    const val poiNameText = R.id.poiNameText
    const val poiSpacesText = R.id.poiSpacesText
    const val postalCodeEditText = R.id.postalCodeEditText
    const val postalCodeInputLayout = R.id.postalCodeInputLayout
    const val privacyPolicyButton = R.id.privacyPolicyButton
    const val progressBar = R.id.progressBar
    /**
     * Upper-case names such as RECYCLER_VIEW and STATUS_VIEWS stand as their layouts name them; a
     * rename here must follow a rename of the layout id, since each constant copies the R.id field
     * of the same name.
     */
    const val RECYCLER_VIEW = R.id.RECYCLER_VIEW
    const val saveButton = R.id.saveButton
    const val scrollView = R.id.scrollView
    const val sensoryBranding = R.id.sensoryBranding
    const val sensoryBrandingView = R.id.sensoryBrandingView
    const val sessionCard = R.id.sessionCard
    const val shadow = R.id.shadow
    const val spaceVehicleText = R.id.spaceVehicleText
    const val STATUS_VIEWS = R.id.STATUS_VIEWS
    const val successImage = R.id.successImage
    const val termsButton = R.id.termsButton
    const val timeText = R.id.timeText
    const val titleText = R.id.titleText
    const val toolbar = R.id.toolbar
    /**
     * TOOLBAR differs from toolbar only by case and is a separate id, just as APP_BAR is from
     * appBar.
     */
    const val TOOLBAR = R.id.TOOLBAR
    const val vp_label = R.id.vp_label
    const val vp_license_label = R.id.vp_license_label
    const val vp_zone_label = R.id.vp_zone_label
    const val walletFunded = R.id.walletFunded
    const val walletText = R.id.walletText
}
