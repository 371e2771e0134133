package co.rennozo.push

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Fields in the server JSON that are not declared here are skipped instead of making parsing fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Suppress("UNUSED")
data class User(
    @JsonProperty("_id")
    val id: String,
    @JsonProperty("reg_id")
    val regId: String?,
    @JsonProperty("customer_id")
    val customerId: String?,
    @JsonProperty("total_msgs")
    val totalMessages: Int,
    @JsonProperty("is_paid")
    private val _isPaid: Int,
) {
    // is_paid comes as a number: 1 means true, anything else false.
    // Use this instead of the numeric value.
    val isPaid: Boolean = _isPaid == 1
}
