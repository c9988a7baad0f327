package de.tudarmstadt.ktlintrules

import com.pinterest.ktlint.core.Rule
import org.jetbrains.kotlin.com.intellij.lang.ASTNode
import org.jetbrains.kotlin.com.intellij.psi.impl.source.tree.LeafPsiElement
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.psiUtil.startOffset

/**
 * Rule to enforce that described function parameters in kdoc are in the same order as they appear
 * in the fun statement.
 */
class ParameterDocumentationOrderRule : Rule("parameter-documentation-order") {

    override fun visit(node: ASTNode, autoCorrect: Boolean, emit: (Int, String, Boolean) -> Unit) {
        // Triggering on the `fun` keyword leaf runs the check once per function.
        if (node !is LeafPsiElement ||
            !node.textMatches("fun") ||
            node.parent !is KtFunction
        ) {
            return
        }
        val parent = node.parent as KtFunction
        parent.docComment?.getDefaultSection()?.let { doc ->
            val docParams = doc.findTagsByName("param").map { Pair(it, it.children.firstOrNull()?.text) }
                .filter { tag -> parent.valueParameters.any { it.name == tag.second } }.distinctBy { it.second }
            // Keeps only documented parameters, in declaration order, so zip pairs the i-th of
            // them with the i-th tag naming a parameter (the first per name). For fun f(a, b)
            // documented as @param b, @param a, both tags are reported.
            val parameters = parent.valueParameters.filter { parameter -> docParams.any { it.second == parameter.name } }
            parameters.zip(docParams).forEach { params ->
                if (params.first.name != params.second.second) {
                    emit(params.second.first.startOffset, "Parameter not at the same place as in the function definition.", true)
                }
            }
            if (autoCorrect) {
                // Each tag is replaced by a copy of the tag naming the parameter at that position.
                parameters.zip(docParams).forEach { params ->
                    doc.node.replaceChild(params.second.first.node, docParams.firstOrNull { it.second == params.first.name }?.first?.node?.copyElement()!!)
                }
            }
        }
    }
}
