package com.pridanix.filter.ai

/**
 * Verdict of a context re-check. GeminiReCheckClient builds it from the engines' JSON
 * ("safe", "reason_he") or from its local heuristics; the block overlays read it.
 */
class GeminiEvaluationResult(safe: Boolean, reasonHe: String) {
    val isSafe: Boolean = safe
    val explanationHe: String = reasonHe
}
