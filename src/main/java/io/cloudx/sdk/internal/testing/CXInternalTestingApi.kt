package io.cloudx.sdk.internal.testing

/**
 * A marker annotation for internal testing APIs and test-only functionality.
 *
 * This annotation marks functionality that is intended solely for internal testing
 * and debugging purposes. Features marked with this annotation are not part of the
 * official public API and may change or be removed without notice.
 *
 * APIs marked with this annotation should:
 * - Only be used in debug/test builds and for internal testing
 * - Never be available in production builds
 * - Not be considered stable between SDK versions
 * - Not be documented in public documentation
 */
@RequiresOptIn(
    message = "Internal testing API. Do not use in production.",
    level = RequiresOptIn.Level.ERROR
)
/**
 * BINARY retention keeps the marker in compiled class files, so opt-in checks still apply to
 * callers in other modules; it is not visible through runtime reflection.
 */
@Retention(AnnotationRetention.BINARY)
annotation class CXInternalTestingApi
