package de.tudarmstadt.ktlintrules

import com.pinterest.ktlint.core.Rule
import org.jetbrains.kotlin.com.intellij.lang.ASTNode
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.psiUtil.getNextSiblingIgnoringWhitespaceAndComments
import org.jetbrains.kotlin.psi.psiUtil.isAbstract
import org.jetbrains.kotlin.psi.stubs.elements.KtStubElementTypes

/**
 * This class represents a KtLint-Rule, which checks each file for a `class`/`interface` and ensures that it
 * at least contains one method - excluding constructors.
 */
class ClassNoMethodRule : Rule("class-without-function-data-class"){
    override fun visit(node: ASTNode, autoCorrect: Boolean, emit: (offset: Int, errorMessage: String, canBeAutoCorrected: Boolean) -> Unit) {
        if(node.elementType != KtStubElementTypes.CLASS) {
            return
        }

        val classInformation = node.psi as KtClass

        //Extract the name of the super class
        val colon = classInformation.getColon()
        // This is the text of the element after the colon, or "Object" when the class declares no
        // supertype.
        val superClassName = colon?.getNextSiblingIgnoringWhitespaceAndComments(false)?.text ?: "Object"

        //Whether the class does not need a method of its own
        val doesNotRequireAMethod = if(classInformation.isData()
            || classInformation.isEnum()
            || classInformation.isAnnotation()
            || classInformation.isAbstract()
            || classInformation.getColon() != null && !superClassName.contains("Object") && !superClassName.contains("Serializable")
        ) {
            true
        } else {
            // This calculates whether the class is an jpa entity bean
            classInformation.annotationEntries.map { it.typeReference?.typeElement?.text == "Entity" }.any { it }
        }

        //Collects the functions of the class and of its companion objects
        val methods = classInformation.body?.declarations?.filterIsInstance<KtNamedFunction>().orEmpty() +
                classInformation.companionObjects.flatMap { it.body?.declarations?.filterIsInstance<KtNamedFunction>().orEmpty() }

        // Functions declared in companion objects count, but the finding cannot be auto-corrected.
        if(methods.isEmpty() && !doesNotRequireAMethod) {
            emit(node.startOffset, "class does not have any method. Should it not be a data class?", false)
        }
    }
}
