/*
 * Marks a type or method with a required text value; CLASS retention keeps it in class files but
 * hides it from runtime reflection.
 */
package de.minerel.erp.service.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ProofOfConcept {

  String value();
}
