/*
 * Builds ACTION_VIEW intents aimed at the newvpos_app scheme URIs for an external payment app, and
 * turns that app's returned result code and intent back into data. Callers build an auth, receipt
 * or info intent here, then hand the result code and returned intent to parseResult or
 * parseResultToJson. createAuthIntentFromJson maps several alternative JSON key spellings onto
 * createAuthIntent's parameters. Both parsers use the same success rule, and parseResult embeds
 * the full JSON form as a string. The object keeps no mutable state.
 */
package quasanex.shoporder_pos.vpos

import android.content.Intent
import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object VPosManager {

    /**
     * Each builder sets only one of these data URIs plus string extras, so which activity opens
     * depends on the installed app that handles these schemes.
     */
    private const val VPOS_AUTH_URI = "newvpos_app://vpos_auth_activity"
    private const val VPOS_RECEIPT_URI = "newvpos_app://vpos_receipt_activity"
    private const val VPOS_INFO_URI = "newvpos_app://vpos_info_activity"

    /**
     * 결제 실행 인텐트 생성
     */
    fun createAuthIntent(
        tranType: String = "S0",
        amount: String = "0",
        install: String = "00",
        orgDate: String = "",
        orgAuth: String = "",
        tid: String = "",
        busi: String = "",
        taxAmt: String = "0",
        sfeeAmt: String = "0",
        freeAmt: String = "0",
        idNo: String = "",
        appCardNum: String = "",
        seumGbun: String = "ZZ",
        printBill: String = "1",
        tranSerial: String = ""
    ): Intent {
        // When no serial is passed, the current local time is formatted as HHmmss. For example,
        // 14:05:09 gives "140509", so two calls within the same second share a serial.
        val finalSerial = tranSerial.ifEmpty { 
            SimpleDateFormat("HHmmss", Locale.KOREA).format(Date()) 
        }

        return Intent(Intent.ACTION_VIEW, Uri.parse(VPOS_AUTH_URI)).apply {
            // byActive is fixed to OutSideAppr for every auth intent; the other extras pass
            // through unchanged, including empty strings.
            putExtra("byActive", "OutSideAppr")
            putExtra("byTran", tranType)
            putExtra("byTID", tid)
            putExtra("byInstall", install)
            putExtra("byAmt", amount)
            putExtra("byOrgDate", orgDate)
            putExtra("byOrgAuth", orgAuth)
            putExtra("byTranSerial", finalSerial)
            putExtra("byIdno", idNo)
            putExtra("byTaxAmt", taxAmt)
            putExtra("bySfeeAmt", sfeeAmt)
            putExtra("byFreeAmt", freeAmt)
            putExtra("byAppCardNum", appCardNum)
            // Any value that is not exactly two characters long, including an empty one, is
            // replaced by ZZ. For example, "A" and "ABC" both become "ZZ".
            putExtra("bySeumGbun", if (seumGbun.length == 2) seumGbun else "ZZ")
            putExtra("byBUSI", busi)
            putExtra("byPrintBill", printBill)
        }
    }

    /**
     * JSON 데이터를 기반으로 결제 실행 인텐트 생성 편의 함수
     */
    fun createAuthIntentFromJson(json: JSONObject): Intent {
        // Each parameter takes the first key present in a fallback chain. For example, tranType
        // tries byTran, then tranType, then tcode, and otherwise uses S0. Numeric JSON values
        // become their string form, so {"amount": 1000} yields "1000". A missing serial stays
        // empty, so createAuthIntent generates a time-based one.
        return createAuthIntent(
            tranType = json.optString("byTran", json.optString("tranType", json.optString("tcode", "S0"))),
            amount = json.optString("byAmt", json.optString("amount", "0")),
            install = json.optString("byInstall", json.optString("install", json.optString("halbu", "00"))),
            orgDate = json.optString("byOrgDate", json.optString("orgDate", json.optString("ori_date", json.optString("oriDate", "")))),
            orgAuth = json.optString("byOrgAuth", json.optString("orgAuth", json.optString("ori_authno", json.optString("oriAuthno", "")))),
            tid = json.optString("byTID", json.optString("tid", "")),
            busi = json.optString("byBUSI", json.optString("busi", "")),
            taxAmt = json.optString("byTaxAmt", json.optString("taxAmt", "0")),
            sfeeAmt = json.optString("bySfeeAmt", json.optString("sfeeAmt", "0")),
            freeAmt = json.optString("byFreeAmt", json.optString("freeAmt", "0")),
            idNo = json.optString("byIdno", json.optString("idNo", json.optString("idno", ""))),
            appCardNum = json.optString("byAppCardNum", json.optString("appCardNum", "")),
            seumGbun = json.optString("bySeumGbun", json.optString("seumGbun", "ZZ")),
            printBill = json.optString("byPrintBill", json.optString("printBill", "1")),
            tranSerial = json.optString("byTranSerial", json.optString("tranSerial", ""))
        )
    }

    /**
     * 전표 출력 인텐트 생성
     */
    fun createReceiptIntent(byActive: String, requestDataJsonStr: String): Intent {
        // byActive and the request JSON string are forwarded as given; neither is checked or
        // parsed here.
        return Intent(Intent.ACTION_VIEW, Uri.parse(VPOS_RECEIPT_URI)).apply {
            putExtra("byActive", byActive)
            putExtra("byRequest", requestDataJsonStr)
        }
    }

    /**
     * 기기 정보 확인 인텐트 생성
     */
    fun createInfoIntent(byActive: String = "OutSideinfodn"): Intent {
        // Without an argument, byActive is OutSideinfodn.
        return Intent(Intent.ACTION_VIEW, Uri.parse(VPOS_INFO_URI)).apply {
            putExtra("byActive", byActive)
        }
    }

    /**
     * 결제 결과 데이터를 JSONObject로 파싱
     */
    fun parseResultToJson(resultCode: Int, data: Intent?): JSONObject {
        // resultCode is written first, so even the early no-data reply carries it.
        val json = JSONObject()
        json.put("resultCode", resultCode)
        // A null intent, or one without extras, returns early with isSuccess false, errCode NODATA
        // and a fixed no-response message in both message fields.
        if (data == null || data.extras == null) {
            json.put("isSuccess", false)
            json.put("errCode", "NODATA")
            json.put("serverMsg", "응답 데이터가 없습니다.")
            json.put("msg1", "응답 데이터가 없습니다.")
            return json
        }

        // Every extra is stored under "extras" as its toString() form, so values of any type are
        // kept; a null value becomes an empty string.
        val extrasJson = JSONObject().apply {
            data.extras?.keySet()?.forEach { key ->
                put(key, data.extras?.get(key)?.toString() ?: "")
            }
        }
        json.put("extras", extrasJson)

        val rtnByActive = data.getStringExtra("rtn_byActive") ?: ""
        val ledCode = data.getStringExtra("rtn_LEDCode") ?: ""
        // rtn_Response is used only when rtn_ServerMsg1 is absent.
        val serverMsg1 = data.getStringExtra("rtn_ServerMsg1") ?: data.getStringExtra("rtn_Response") ?: ""
        val authNo = data.getStringExtra("rtn_Authno") ?: ""
        val cardBinNum = data.getStringExtra("rtn_CardBinNum") ?: ""
        val amountNum = data.getStringExtra("rtn_AmountNum") ?: ""
        // Install defaults to "00" here, while parseResult defaults it to an empty string.
        val installNum = data.getStringExtra("rtn_Install") ?: "00"
        val sevDate = data.getStringExtra("rtn_SevDate") ?: ""
        val sevTime = data.getStringExtra("rtn_SevTime") ?: ""
        val issuerName = data.getStringExtra("rtn_IssuerName") ?: ""
        val acquirerName = data.getStringExtra("rtn_PurchaseName") ?: ""
        val tid = data.getStringExtra("rtn_TID") ?: ""
        val storeName = data.getStringExtra("rtn_StoreName") ?: ""

        // resultCode가 1이고 ledCode가 비어있거나 0000인 경우만 성공
        val isSuccess = (resultCode == 1 && (ledCode == "0000" || ledCode.isEmpty()))

        json.put("isSuccess", isSuccess)
        json.put("rtn_byActive", rtnByActive)
        json.put("rtn_LEDCode", ledCode)
        // With an LED code present, errCode is that code. With no code and success it is 0000, and
        // with no code and failure (for example resultCode 0) it is ERROR.
        json.put("errCode", if (ledCode.isEmpty()) if (isSuccess) "0000" else "ERROR" else ledCode)
        
        // serverMsg1 호환성 유지
        json.put("rtn_ServerMsg1", serverMsg1)
        json.put("serverMsg", serverMsg1)
        json.put("msg1", serverMsg1)

        // Authno 호환성 유지
        json.put("rtn_Authno", authNo)
        json.put("authNo", authNo)

        // CardBinNum 호환성 유지
        json.put("rtn_CardBinNum", cardBinNum)
        json.put("cardBinNum", cardBinNum)
        // cardNo holds the same value as cardBinNum.
        json.put("cardNo", cardBinNum)

        // 금액 호환성 유지
        json.put("rtn_AmountNum", amountNum)
        json.put("amount", amountNum)

        // 할부 호환성 유지
        json.put("rtn_Install", installNum)
        json.put("halbu", installNum)
        json.put("install", installNum)

        // 날짜/시간 호환성 유지
        json.put("rtn_SevDate", sevDate)
        // Date and time are written only under their rtn_ keys, with no short aliases.
        json.put("rtn_SevTime", sevTime)

        // 카드사 이름 호환성 유지
        json.put("rtn_IssuerName", issuerName)
        // issueCard falls back to a fixed Korean credit-card label when no issuer name is
        // returned. rtn_PurchaseName stays raw, while rtn_PurchaseCardName falls back first to the
        // issuer name and then to that same label.
        json.put("issueCard", issuerName.ifEmpty { "신용카드" })
        json.put("rtn_PurchaseName", acquirerName)
        json.put("rtn_PurchaseCardName", acquirerName.ifEmpty { issuerName.ifEmpty { "신용카드" } })
        
        json.put("rtn_TID", tid)
        // The TID is mirrored under a short key, while the store name is kept only under its rtn_
        // key.
        json.put("tid", tid)
        json.put("rtn_StoreName", storeName)

        return json
    }

    /**
     * 결제 결과 데이터를 VPosResult 객체로 파싱
     */
    fun parseResult(resultCode: Int, data: Intent?): VPosResult {
        // Only a null intent stops here, with errCode N/A. An intent without extras continues with
        // empty fields, and its rawJsonStr then holds the NODATA form.
        if (data == null) {
            return VPosResult(false, resultCode, errCode = "N/A", serverMsg = "응답 데이터가 없습니다.")
        }

        val rtnByActive = data.getStringExtra("rtn_byActive") ?: ""
        val ledCode = data.getStringExtra("rtn_LEDCode") ?: ""
        val serverMsg1 = data.getStringExtra("rtn_ServerMsg1") ?: data.getStringExtra("rtn_Response") ?: ""

        // This uses the same rule as the JSON form. For example, resultCode 1 with LED 0000 or no
        // LED code succeeds, and any other code or result code fails. tranType comes from
        // rtn_Tran, which the JSON form keeps only inside "extras".
        val isSuccess = (resultCode == 1 && (ledCode == "0000" || ledCode.isEmpty()))

        // Unlike the JSON form, errCode here is the raw LED code and install defaults to empty.
        // rawJsonStr carries the full JSON form built from the same intent.
        return VPosResult(
            isSuccess = isSuccess,
            resultCode = resultCode,
            activeType = rtnByActive,
            errCode = ledCode,
            serverMsg = serverMsg1,
            tranType = data.getStringExtra("rtn_Tran") ?: "",
            cardBinNum = data.getStringExtra("rtn_CardBinNum") ?: "",
            install = data.getStringExtra("rtn_Install") ?: "",
            amount = data.getStringExtra("rtn_AmountNum") ?: "",
            authNo = data.getStringExtra("rtn_Authno") ?: "",
            sevDate = data.getStringExtra("rtn_SevDate") ?: "",
            sevTime = data.getStringExtra("rtn_SevTime") ?: "",
            issuerName = data.getStringExtra("rtn_IssuerName") ?: "",
            purchaseName = data.getStringExtra("rtn_PurchaseName") ?: "",
            tid = data.getStringExtra("rtn_TID") ?: "",
            storeName = data.getStringExtra("rtn_StoreName") ?: "",
            rawJsonStr = parseResultToJson(resultCode, data).toString()
        )
    }
}
