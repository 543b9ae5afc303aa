// Stand-in for the parking operator's server: an in-memory server seeded from server-data.json.
package server

import app.session.reducer.AppSettings
import app.session.reducer.ExtensionPolicy
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import io.parking.core.data.ApiError
import io.parking.core.data.ApiException
import io.parking.core.data.map.LegendPin
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.PaymentOption.PaymentOptionKeys
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.quote.Quote
import io.parking.core.data.session.Session
import io.parking.core.data.session.Space
import io.parking.core.data.session.Transaction
import io.parking.core.data.session.Vehicle
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.data.user.User
import io.parking.core.data.wallet.Charge
import io.parking.core.data.wallet.Offer
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneSettings
import org.json.JSONArray
import org.json.JSONObject
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import preferences.OperatorSettings
import util.AppClock

class ParkingServer(seedJson: String) {
    /** How a zone is paid: accepted payment types and card brands, offers sold, wallet-only. */
    private class ZonePayment(
        val paymentTypes: List<String>,
        val cards: List<String>,
        val offerIds: List<Long>,
        val walletOnly: Boolean,
        val merchantOfRecord: Boolean
    )

    private class Paid(val card: Card? = null, val wallet: Wallet? = null, val thirdParty: String? = null)

    private val seed = JSONObject(seedJson)
    private val documents = seed.getJSONArray("documents").objects().map {
        TermsAndConditions(
            id = it.getString("id"), url = it.getString("url"), type = it.getString("type"),
            version = it.getString("version"), accepted = 0, required = it.getInt("required"),
            content = it.getString("content")
        )
    }
    private val acceptedIds = mutableSetOf<String>()
    private val offers = seed.getJSONArray("offers").objects().map {
        Offer(it.getLong("id"), it.getString("name"), it.getString("currency"), Charge(it.getDouble("initialCharge").toFloat()), it.getDouble("balance").toFloat())
    }
    private val zones = linkedMapOf<Long, Zone>()
    private val zonePayments = mutableMapOf<Long, ZonePayment>()
    private val user = seed.getJSONObject("user").let {
        User(it.getLong("id"), it.getString("email"), if (it.isNull("paypalId")) null else it.getLong("paypalId"))
    }
    private val vehicles = seed.getJSONArray("vehicles").objects().map {
        Vehicle(it.getLong("id"), it.text("nickname"), it.getString("licensePlateNumber"))
    }
    private val cards = linkedMapOf<Long, Card>()
    private val cardNumbers = mutableMapOf<Long, String>()
    private val wallets = linkedMapOf<Long, Wallet>()
    private val quotes = mutableMapOf<Long, Quote>()
    private val quoteTotals = mutableMapOf<Long, Float>()
    private val usedQuotes = mutableSetOf<Long>()
    private val sessions = linkedMapOf<Long, Session>()
    private var nextId = 1000L

    init {
        seed.getJSONArray("zones").objects().forEach {
            val zone = Zone(
                id = it.getLong("id"), name = it.getString("name"), number = it.getString("number"),
                type = it.getString("type"), timeZone = it.getString("timeZone"), currency = it.getString("currency"),
                hourlyRate = it.getDouble("hourlyRate").toFloat(),
                serviceFee = if (it.isNull("serviceFee")) null else it.getDouble("serviceFee").toFloat(),
                commercial = it.getBoolean("commercial"),
                settings = ZoneSettings(it.getBoolean("extensionsEnabled"), it.getBoolean("smsEnabled"))
            )
            zones[zone.id] = zone
            zonePayments[zone.id] = ZonePayment(
                it.getJSONArray("paymentTypes").strings(), it.getJSONArray("cards").strings(),
                it.getJSONArray("offerIds").let { ids -> (0 until ids.length()).map(ids::getLong) },
                it.getBoolean("walletOnly"), it.getBoolean("passportIsMerchantOfRecord")
            )
        }
        seed.getJSONArray("cards").objects().forEach {
            val number = it.getString("number")
            val card = Card(it.getLong("id"), number.takeLast(4), brandOf(number), it.getInt("expMonth"), it.getInt("expYear"), it.getString("postalCode"), it.text("name"))
            cards[card.id] = card
            cardNumbers[card.id] = number
        }
        seed.getJSONArray("sessions").objects().forEach {
            val zone = zone(it.getLong("zoneId"))
            val start = OffsetDateTime.parse(it.getString("startTime"))
            val end = OffsetDateTime.parse(it.getString("endTime"))
            val transaction = Transaction(newId(), it.getDouble("amount").toFloat(), zone.currency, start)
            sessions[it.getLong("id")] = Session(
                id = it.getLong("id"), zone = zone, vehicle = vehicles.find { v -> v.id == it.getLong("vehicleId") },
                space = null, startTime = start, endTime = end, purchasedEndTime = end,
                card = cards[it.getLong("cardId")], transactions = listOf(transaction)
            )
        }
    }

    fun documents(): List<TermsAndConditions> = documents.map { it.copy(accepted = if (it.id in acceptedIds) 1 else 0) }

    fun unacceptedDocuments(): List<TermsAndConditions> = documents().filter { it.accepted == 0 }

    fun acceptDocuments(ids: List<String>) {
        acceptedIds += ids.filter { id -> documents.any { it.id == id } }
    }

    fun zones(): List<Zone> = zones.values.toList()

    fun zone(id: Long): Zone = zones[id] ?: fail(404, "Zone not found")

    fun createQuote(zoneId: Long, durationMinutes: Long, vehicleId: Long?, spaceNumber: String?, startTime: OffsetDateTime? = null): Quote {
        val zone = zone(zoneId)
        val payment = zonePayments.getValue(zoneId)
        // A parking server answers in the zone's time zone.
        val start = (startTime ?: AppClock.now()).atZoneSameInstant(ZoneId.of(zone.timeZone)).toOffsetDateTime()
        val total = cents(zone.hourlyRate.toDouble() * durationMinutes / 60 + (zone.serviceFee ?: 0f))
        val options = mutableListOf<PaymentOption>()
        if (!payment.walletOnly) {
            options += PaymentOption(PaymentOptionKeys.STANDARD.name, total, zone.serviceFee, payment.paymentTypes)
        }
        offers.filter { it.id in payment.offerIds }.forEach {
            options += PaymentOption(
                PaymentOptionKeys.OFFER.name, total, zone.serviceFee, payment.paymentTypes, payment.cards,
                offer = it, offerBalance = it.balance, offerCost = it.initialCharge?.value ?: 0f
            )
        }
        wallets.values.filter { it.offer.currency == zone.currency }.forEach {
            options += PaymentOption(PaymentOptionKeys.WALLET.name, total, zone.serviceFee, listOf("wallet"), walletId = it.id)
        }
        val quote = Quote(
            newId(), zone.id, zone.name, zone.number, vehicleId, spaceNumber, zone.currency,
            start, start.plusMinutes(durationMinutes), payment.merchantOfRecord, options
        )
        quotes[quote.id] = quote
        quoteTotals[quote.id] = total
        return quote
    }

    fun quote(id: Long): Quote = quotes[id] ?: fail(404, "Quote not found")

    fun sessions(): List<Session> = sessions.values.sortedByDescending { it.startTime }

    fun session(id: Long): Session = sessions[id] ?: fail(404, "Session not found")

    /** With offerId, the offer is first bought with the payment that paymentKey names, and the new wallet pays. */
    fun startSession(quoteId: Long, paymentKey: String?, offerId: Long? = null): Session {
        val quote = usableQuote(quoteId)
        val total = quoteTotals.getValue(quoteId)
        val paid = when {
            offerId != null -> {
                val cost = offers.find { it.id == offerId }?.initialCharge?.value ?: 0f
                pay("wallet", createWallet(offerId, paymentKey.orEmpty(), cost, cost).id.toString(), total)
            }
            paymentKey != null -> pay(paymentKey.substringBefore(':'), paymentKey.substringAfter(':', ""), total)
            total > 0f -> wallets.values.firstOrNull { it.offer.currency == quote.currency && it.balance >= total }
                ?.let { pay("wallet", it.id.toString(), total) } ?: fail(402, "Payment required")
            else -> Paid()
        }
        usedQuotes += quoteId
        val zone = zone(quote.zoneId)
        val session = Session(
            id = newId(), zone = zone, vehicle = vehicles.find { it.id == quote.vehicleId },
            space = quote.spaceNumber?.let { Space(it) }, startTime = quote.startTime, endTime = quote.endTime,
            purchasedEndTime = quote.endTime, card = paid.card, wallet = paid.wallet, thirdParty = paid.thirdParty,
            transactions = listOf(Transaction(newId(), total, zone.currency, AppClock.now()))
        )
        sessions[session.id] = session
        return session
    }

    fun extendSession(sessionId: Long, quoteId: Long, paymentType: String?, token: String?): Session {
        val session = session(sessionId)
        val quote = usableQuote(quoteId)
        if (!session.endTime.isAfter(AppClock.now())) fail(409, "Session ended")
        if (!session.zone.settings.extensionsEnabled) fail(403, "Extensions disabled")
        val total = quoteTotals.getValue(quoteId)
        val reference = token?.ifEmpty { null } ?: when (paymentType) {
            "credit_card" -> session.card?.id
            "wallet" -> session.wallet?.id
            else -> null
        }?.toString()
        if (paymentType == null && total > 0f) fail(402, "Payment required")
        if (paymentType != null) pay(paymentType, reference, total)
        usedQuotes += quoteId
        val extended = session.copy(
            endTime = quote.endTime, purchasedEndTime = quote.endTime,
            transactions = session.transactions.orEmpty() + Transaction(newId(), total, quote.currency, AppClock.now())
        )
        sessions[sessionId] = extended
        return extended
    }

    fun cards(): List<Card> = cards.values.toList()

    fun card(id: Long): Card = cards[id] ?: fail(404, "Card not found")

    fun addCard(number: String, cvv: String, month: Int, year: Int, postalCode: String, nickname: String?): Card {
        if (!number.all(Char::isDigit) || number.length !in 12..19 || !luhnValid(number)) fail(400, "Invalid card")
        checkExpiryAndCode(month, cvv)
        if (number in cardNumbers.values) fail(409, "Card already added")
        val card = Card(newId(), number.takeLast(4), brandOf(number), month, fullYear(year), postalCode, nickname)
        cards[card.id] = card
        cardNumbers[card.id] = number
        return card
    }

    fun updateCard(id: Long, month: Int, year: Int, cvv: String, postalCode: String, nickname: String?): Card {
        val card = card(id)
        checkExpiryAndCode(month, cvv)
        val updated = card.copy(expMonth = month, expYear = fullYear(year), postalCode = postalCode, name = nickname)
        cards[id] = updated
        return updated
    }

    private fun checkExpiryAndCode(month: Int, cvv: String) {
        if (month !in 1..12) fail(400, "Invalid expiry month")
        if (cvv.length !in 3..4 || !cvv.all(Char::isDigit)) fail(400, "Invalid security code")
    }

    fun deleteCard(id: Long) {
        card(id)
        cards.remove(id)
        cardNumbers.remove(id)
    }

    fun offers(): List<Offer> = offers

    fun wallets(): List<Wallet> = wallets.values.toList()

    fun createWallet(offerId: Long, paymentKey: String, amount: Float, total: Float): Wallet {
        val offer = offers.find { it.id == offerId } ?: fail(404, "Offer not found")
        val type = paymentKey.substringBefore(':')
        if (type == "wallet") fail(402, "Payment required")
        pay(type, paymentKey.substringAfter(':', ""), total)
        val wallet = Wallet(newId(), offer.balance, offer, false, amount, paymentKey)
        wallets[wallet.id] = wallet
        return wallet
    }

    fun updateWallet(id: Long, paymentKey: String, autoRecharge: Boolean, rechargeAmount: Float): Wallet {
        val wallet = wallets[id] ?: fail(404, "Wallet not found")
        val updated = wallet.copy(autoRecharge = autoRecharge, rechargeAmount = rechargeAmount, paymentMethodKey = paymentKey)
        wallets[id] = updated
        return updated
    }

    fun user(): User = user

    fun operatorSettings(): OperatorSettings =
        OperatorSettings(seed.getJSONObject("operatorSettings").getBoolean("paymentMethodRequired"))

    fun appSettings(): AppSettings = AppSettings(
        seed.getJSONObject("appSettings").optJSONObject("extensionPolicy")?.let { ExtensionPolicy(it.getBoolean("enabled")) }
    )

    fun mapFeatures(): List<Feature> =
        FeatureCollection.fromJson(seed.getJSONObject("mapFeatures").toString()).features().orEmpty()

    fun legendPins(): List<LegendPin> =
        seed.getJSONArray("legendPins").objects().map { LegendPin(it.getString("name"), it.getString("color")) }

    private fun usableQuote(id: Long): Quote {
        val quote = quote(id)
        if (id in usedQuotes) fail(410, "Quote Expired")
        return quote
    }

    /** Charges total to the payment that type and reference name, or fails with the server's error. */
    private fun pay(type: String, reference: String?, total: Float): Paid = when (type) {
        "credit_card" -> {
            val card = card(reference?.toLongOrNull() ?: fail(404, "Card not found"))
            if (card.isExpired()) fail(402, "Card declined")
            Paid(card = card)
        }
        "googlepay" -> if (reference.isNullOrEmpty()) fail(402, "Payment required") else Paid(thirdParty = "googlepay")
        "paypal" -> if (user.paypalId == null || reference?.toLongOrNull() != user.paypalId) fail(402, "Payment required") else Paid(thirdParty = "paypal")
        "wallet" -> {
            val wallet = wallets[reference?.toLongOrNull()] ?: fail(404, "Wallet not found")
            if (wallet.balance < total) fail(402, "Auto recharge disabled")
            wallet.copy(balance = cents(wallet.balance.toDouble() - total)).also { wallets[it.id] = it }.let { Paid(wallet = it) }
        }
        else -> fail(402, "Payment required")
    }

    private fun newId() = nextId++

    companion object {
        fun load(): ParkingServer = ParkingServer(
            ParkingServer::class.java.getResourceAsStream("/server/server-data.json")!!.bufferedReader().use { it.readText() }
        )

        private fun fail(code: Int, message: String): Nothing = throw ApiException(ApiError(code, message))

        private fun cents(value: Double): Float = (Math.round(value * 100) / 100.0).toFloat()

        private fun fullYear(year: Int) = if (year < 100) 2000 + year else year

        private fun brandOf(number: String) = when (number.first()) {
            '4' -> "visa"
            '5' -> "mastercard"
            '3' -> "amex"
            else -> "card"
        }

        private fun luhnValid(number: String): Boolean = number.reversed().mapIndexed { i, c ->
            val d = c - '0'
            if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
        }.sum() % 10 == 0

        private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

        private fun JSONObject.text(name: String): String? = if (isNull(name)) null else getString(name)

        private fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }
    }
}
