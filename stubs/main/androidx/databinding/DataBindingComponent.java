/*
 * Stand-in for androidx.databinding's DataBindingComponent, which no registry here serves.
 * The project's bindings take no binding adapters, so it declares nothing.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
