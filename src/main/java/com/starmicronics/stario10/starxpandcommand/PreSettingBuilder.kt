package com.starmicronics.stario10.starxpandcommand

/**
 * Class builder to issue the StarXpand commands to customize the printer pre-setting.
 */
class PreSettingBuilder {
    /**
     * The contents hold whole child-builder maps rather than method entries, one map for each add
     * call, in call order.
     */
    internal val parameters: LinkedHashMap<String, Any> = linkedMapOf(
        "category" to "PreSetting",
        "contents" to arrayListOf<Map<String, Any>>()
    )

    /**
     * Adds the PresenterSettingBuilder to the current instance of builder to customize the presenter.
     *
     * @param builder Presenter builder.
     * @return Current instance receiver.
     */
    @Suppress("UNCHECKED_CAST")
    fun addPresenterSetting(builder: PresenterSettingBuilder): PreSettingBuilder {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(builder.parameters.toMap())

        // The snapshot is shallow, so settings added to the presenter builder after this call
        // still appear, because the child's contents list is shared.
        return this
    }

    /**
     * Adds the BezelSettingBuilder to the current instance of builder to customize the bezel.
     *
     * @param builder Bezel builder.
     * @return Current instance receiver.
     */
    @Suppress("UNCHECKED_CAST")
    fun addBezelSetting(builder: BezelSettingBuilder): PreSettingBuilder {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(builder.parameters.toMap())

        // Adding the same builder twice appends it twice; nothing here removes duplicates.
        return this
    }
}
