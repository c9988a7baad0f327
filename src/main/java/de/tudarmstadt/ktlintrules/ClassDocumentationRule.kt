package de.tudarmstadt.ktlintrules

import com.pinterest.ktlint.core.Rule
import com.pinterest.ktlint.core.ast.ElementType
import java.time.LocalDate
import org.jetbrains.kotlin.com.intellij.lang.ASTNode
import org.jetbrains.kotlin.com.intellij.psi.impl.source.tree.LeafPsiElement
import org.jetbrains.kotlin.com.intellij.psi.impl.source.tree.PsiWhiteSpaceImpl
import org.jetbrains.kotlin.kdoc.psi.impl.KDocSection
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.psiUtil.startOffset
import org.jetbrains.kotlin.psi.stubs.elements.KtStubElementTypes

/**
 * This class is a KtLint Rule which checks if every class has a KDoc comment,
 * and also has the `@since` and the `@author` tags set, with applying autocorrection.
 *
 * This is implemented by visiting the AST of a Kotlin Class Declaration and querying the
 * existence of the relevant key elements.
 */
class ClassDocumentationRule : Rule("document-class") {

    /**
     * Reports and optionally repairs class KDoc: an existing KDoc gets any missing author and
     * since tags appended, while a class without KDoc gets a whole comment block inserted before
     * its first child.
     */
    override fun visit(node: ASTNode, autoCorrect: Boolean, emit: (Int, String, Boolean) -> Unit) {
        // Any node that is not a class declaration backed by a KtClass is ignored.
        if (node.elementType != KtStubElementTypes.CLASS || node.psi !is KtClass) {
            return
        }

        val ktClass = node.psi as KtClass
        val docComment = ktClass.docComment
        // This is null when the class has no KDoc, which sends control past the tag checks to the
        // missing-KDoc branch.
        val defaultSection: KDocSection? = docComment?.getDefaultSection()

        if (defaultSection != null) {
            val authorTag = defaultSection.findTagByName("author")
            val sinceTag = defaultSection.findTagByName("since")

            if (authorTag == null) {
                // The issue is reported as auto-correctable whether or not autoCorrect is set, at
                // the start offset of the KDoc's default section.
                emit(defaultSection.startOffset, "Missing author tag", true)
                if (autoCorrect) {
                    // A null anchor appends at the end of the section, so the newline goes after
                    // the existing text and the tag starts its own line.
                    defaultSection.node.addChild(PsiWhiteSpaceImpl("\n "), null)
                    defaultSection.node.addChild(LeafPsiElement(ElementType.KDOC_TEXT, "* @author ${System.getProperty("user.name") ?: "FIXME"}"), null)
                }
            }

            if (sinceTag == null) {
                emit(defaultSection.startOffset, "Missing since tag", true)
                if (autoCorrect) {
                    defaultSection.node.addChild(PsiWhiteSpaceImpl("\n "), null)

                    // The date is written as two-digit day, two-digit month and four-digit year,
                    // separated by dots.
                    val date = LocalDate.now()
                    defaultSection.node.addChild(
                            LeafPsiElement(
                                    ElementType.KDOC_TEXT,
                                    "* @since %02d.%02d.%04d".format(date.dayOfMonth, date.monthValue, date.year)
                            ), null
                    )
                }
            }
            // Returning here keeps a class that already has KDoc from also being reported as
            // missing it.
            return
        }

        emit(node.psi.startOffset, "Missing KDoc", true)
        if (autoCorrect) {
            val userName = System.getProperty("user.name") ?: "FIXME"
            val date = LocalDate.now()

            node.addChild(PsiWhiteSpaceImpl("\n"), node.firstChildNode)

            node.addChild(LeafPsiElement(ElementType.KDOC_END, " */"), node.firstChildNode)
            node.addChild(PsiWhiteSpaceImpl("\n "), node.firstChildNode)
            node.addChild(
                    LeafPsiElement(
                            ElementType.KDOC_TEXT,
                            " * @since %02d.%02d.%04d".format(date.dayOfMonth, date.monthValue, date.year)
                    ),
                    node.firstChildNode
            )
            node.addChild(PsiWhiteSpaceImpl("\n "), node.firstChildNode)
            node.addChild(LeafPsiElement(ElementType.KDOC_TEXT, " * @author $userName"), node.firstChildNode)
            node.addChild(PsiWhiteSpaceImpl("\n "), node.firstChildNode)
            node.addChild(LeafPsiElement(ElementType.KDOC_START, "/**"), node.firstChildNode)
        }
    }
}
