/*
 * Renders the "Hardware Discovery & Environment" JSON that the agent's system prompt embeds: the
 * probed transport adapters, the granted capability names and the capability scope text.
 */
package com.galrevia.studio.ai

import com.galrevia.core.TransportAdapterInfo
import org.json.JSONArray
import org.json.JSONObject

class StudioAiDiagnostics {

    fun generateDiscoveryJson(adapters: List<TransportAdapterInfo>, activeCaps: List<String>, scopeDescription: String): String {
        val adapterArray = JSONArray()
        for (adapter in adapters) {
            adapterArray.put(
                JSONObject()
                    .put("id", adapter.id)
                    .put("type", adapter.type.name)
                    .put("available", adapter.available)
                    .put("details", adapter.details)
            )
        }
        return JSONObject()
            .put("adapters", adapterArray)
            .put("capabilities", JSONArray(activeCaps))
            .put("scope", scopeDescription)
            .toString()
    }
}
