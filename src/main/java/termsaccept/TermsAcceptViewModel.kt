/*
 * Holds the acceptance flow's screen state and document list, backed by
 * TermsAndConditionsRepository. init chooses the first screen from login state, the stored terms
 * flag and whether the account is linked. It publishes that screen through the currentState setter
 * into viewState. showPrivacyPolicy and showTermsScreen change viewState directly with copy, so
 * currentState keeps the initial value. The controller fills and replaces documents and reads
 * sharedPreferences and preferences to decide its flow.
 */
package termsaccept

import android.content.SharedPreferences
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.passportparking.mobile.motu.R
import io.parking.core.data.Resource
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import util.AppClock
import util.CoroutineContextProvider
import util.TermsFlagStore
import kotlinx.coroutines.launch
import app.info.AppInfoProvider
import reactive.Subscription

class TermsAcceptViewModel(
    private val termsRepository: TermsAndConditionsRepository,
    private val coroutineContextProvider: CoroutineContextProvider,
    val sharedPreferences: SharedPreferences,
    val preferences: AppInfoProvider
) : ViewModel() {

    /**
     * Shared with the controller, which seeds it through addDefaultDocuments and replaces it on
     * each non-empty repository emission.
     */
    var documents: MutableList<TermsAndConditions> = mutableListOf()

    data class DocumentAcceptViewState(
        val screen: DocumentScreen = DocumentScreen.DEFAULT_DOCUMENTS_SCREEN,
        val changeScene: Boolean = true
    )

    /**
     * The setter mirrors every assignment into viewState; the initializer itself sets the field
     * without calling the setter.
     */
    private var currentState = DocumentAcceptViewState()
        set(value) {
            field = value
            viewState.value = value
        }
    /**
     * Must be declared before the init block: initializers run in source order, and the setter
     * called from init writes viewState.value. Setting a MutableLiveData value this way must
     * happen on the main thread.
     */
    val viewState = MutableLiveData<DocumentAcceptViewState>()

    private val isRegistrationComplete: Boolean
    private val isAccountLinked: Boolean

    /**
     * Example: logged out gives the default screen; logged in, flag set and not linked gives the
     * privacy policy; any other logged-in case gives the terms screen.
     */
    init {
        isRegistrationComplete = TermsFlagStore(sharedPreferences).read()
        isAccountLinked = preferences.isAccountLinked()

        // Initial screen
        val screen = if (!preferences.isLoggedIn()) {
            DocumentScreen.DEFAULT_DOCUMENTS_SCREEN
        } else {
            if (isRegistrationComplete && !isAccountLinked)
                DocumentScreen.PRIVACY_POLICY_SCREEN
            else
                DocumentScreen.TERMS_AND_CONDITIONS_SCREEN
        }

        setState(DocumentAcceptViewState(screen = screen))
    }

    private fun setState(state: DocumentAcceptViewState) {
        currentState = state
    }

    /**
     * copy keeps the other field of the current state and changes only the screen.
     */
    fun showPrivacyPolicy() {
        viewState.value = viewState.value?.copy(screen = DocumentScreen.PRIVACY_POLICY_SCREEN)
    }

    fun observeDocuments(): LiveData<Resource<List<TermsAndConditions>>> {
        return termsRepository.documents
    }

    fun observeUnacceptedDocuments(): LiveData<Resource<List<TermsAndConditions>>> {
        return termsRepository.unacceptedDocuments
    }

    /**
     * Runs the insert on the provider's io context and returns the launched Job.
     */
    fun insertUnacceptedDocuments(unacceptedDocs: List<TermsAndConditions>) = viewModelScope.launch(
        context = coroutineContextProvider.io) {
        termsRepository.insertUnacceptedDocuments(unacceptedDocs)
    }

    fun acceptDocuments(docs: List<String>): Subscription {
        return termsRepository.acceptDocs(docs)
    }

    fun showTermsScreen() {
        viewState.value = viewState.value?.copy(screen = DocumentScreen.TERMS_AND_CONDITIONS_SCREEN)
    }

    /**
     * Appends two locally built documents with content from string resources and the current time
     * in epoch seconds. Calling it twice appends duplicates, and the type strings must match the
     * ones the controller looks up.
     */
    fun addDefaultDocuments(view: View) {
        documents.add(
            TermsAndConditions(
                "",
                "",
                "Terms of Service",
                "0",
                0,
                1,
                content = view.resources.getString(R.string.terms_and_conditions),
                updatedTimestamp = AppClock.now().toEpochSecond()
            )
        )

        documents.add(
            TermsAndConditions(
                "",
                "",
                "Privacy Policy",
                "0",
                0,
                1,
                content = view.resources.getString(R.string.privacy_policy),
                updatedTimestamp = AppClock.now().toEpochSecond()
            )
        )
    }
}
