/*
 * Gson model for the prompt-list reply; each Prompt pairs an id with its text in actualPrompt.
 */
package com.ai.photoeditor.model

import com.google.gson.annotations.SerializedName

data class PromptList(
    @SerializedName("prompt_list")
    val promptList: List<Prompt>
) {
    data class Prompt(
        @SerializedName("actual_prompt")
        val actualPrompt: String,
        @SerializedName("id")
        val id: String
    )
}
