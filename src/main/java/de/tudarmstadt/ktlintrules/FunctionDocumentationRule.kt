package de.tudarmstadt.ktlintrules

import com.pinterest.ktlint.core.Rule
import com.pinterest.ktlint.core.ast.ElementType
import org.jetbrains.kotlin.com.intellij.lang.ASTNode
import org.jetbrains.kotlin.com.intellij.psi.impl.source.tree.LeafPsiElement
import org.jetbrains.kotlin.com.intellij.psi.impl.source.tree.PsiWhiteSpaceImpl
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.psiUtil.startOffset

/**
 * This class represents a KtLint rule which checks that each function
 * which does not override another one has a KDoc comment, and that
 * functions with more than [MAXIMAL_UNDOCUMENTED_PARAMETER_COUNT]
 * parameters document each parameter with a `@param` tag.
 *
 * This is implemented by visiting the AST of a Kotlin File and querying
 * `fun` keywords.
 *
 * Functions with the `OpenApi` annotation are not checked.
 */
class FunctionDocumentationRule : Rule("document-fun") {
    override fun visit(node: ASTNode, autoCorrect: Boolean, emit: (offset: Int, errorMessage: String, canBeAutoCorrected: Boolean) -> Unit) {
        // Matching the `fun` keyword leaf means each function is visited exactly once, at its
        // keyword.
        if(!(node is LeafPsiElement && node.textMatches("fun") && node.parent is KtFunction)) {
            //If it is not the `fun` keyword or the parent of the keyword is not a function
            //it should not check this method.
            return
        }

        val function = node.parent as KtFunction

        // The annotation is compared by its written text, so a qualified OpenApi name still gets
        // checked.
        if (function.annotationEntries.none { it.typeReference?.typeElement?.text == "OpenApi" }) {
            //Functions with the OpenApi annotation are not checked
            val docComment = function.docComment
            val defaultSection = docComment?.getDefaultSection()

            // An override is exempt only when it has no KDoc at all. If it has one, its parameters
            // are still checked.
            if(defaultSection != null) {
                // The comparison is strict, so three parameters need no @param tags, while four
                // require one for each parameter.
                if(function.valueParameters.size > MAXIMAL_UNDOCUMENTED_PARAMETER_COUNT) {
                    for (param in function.valueParameters) {
                        // The first child of each @param tag is taken as the documented
                        // parameter's name.
                        if (defaultSection.findTagsByName("param").none { it.children.firstOrNull()?.text == param.name }) {
                            emit(param.startOffset, "Please document what you what the parameter \"${param.name}\" influences.", true)
                            if(autoCorrect) {
                                defaultSection.node.addChild(PsiWhiteSpaceImpl("\n "), null)
                                // The placeholder is appended at the end of the section, one line
                                // per undocumented parameter.
                                defaultSection.node.addChild(LeafPsiElement(ElementType.KDOC_TEXT, "* @param ${param.name} FIXME"), null)
                            }
                        }
                    }
                }
            } else if(!function.hasModifier(KtTokens.OVERRIDE_KEYWORD)) {
                //A function which does not override another one has no KDoc
                emit(node.parent.startOffset, "Missing KDoc", false)
            }
        }
    }

    /**
     * Raising this value loosens the rule for every function with a KDoc.
     */
    companion object {
        /**
         * This is the amount of parameters a method is allowed to take without any further
         * documentation needed.
         */
        const val MAXIMAL_UNDOCUMENTED_PARAMETER_COUNT = 3
    }
}
