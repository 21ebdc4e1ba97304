// Stand-in for the Mapbox Maps SDK v11 (not served): ViewAnnotationOptions, where a view annotation goes.
package com.mapbox.maps;

import java.util.ArrayList;
import java.util.List;

public final class ViewAnnotationOptions {

    /**
     * Only the feature, size and anchors are kept; the SDK's options also carry allowOverlap,
     * visible and selected, which this stub does not have.
     */
    private final AnnotatedFeature annotatedFeature;
    private final Double width;
    private final Double height;
    private final List<ViewAnnotationAnchorConfig> variableAnchors;

    private ViewAnnotationOptions(Builder builder) {
        this.annotatedFeature = builder.annotatedFeature;
        this.width = builder.width;
        this.height = builder.height;
        this.variableAnchors = builder.variableAnchors;
    }

    public AnnotatedFeature getAnnotatedFeature() {
        return annotatedFeature;
    }

    public Double getWidth() {
        return width;
    }

    public Double getHeight() {
        return height;
    }

    public List<ViewAnnotationAnchorConfig> getVariableAnchors() {
        return variableAnchors;
    }

    public static final class Builder {
        private AnnotatedFeature annotatedFeature;
        private Double width;
        private Double height;
        private List<ViewAnnotationAnchorConfig> variableAnchors = new ArrayList<>();

        public Builder() {
        }

        public Builder annotatedFeature(AnnotatedFeature annotatedFeature) {
            this.annotatedFeature = annotatedFeature;
            return this;
        }

        /** Width in pixels; -2 wraps the content. */
        public Builder width(Double width) {
            this.width = width;
            return this;
        }

        /** Height in pixels; -2 wraps the content. */
        public Builder height(Double height) {
            this.height = height;
            return this;
        }

        public Builder variableAnchors(List<ViewAnnotationAnchorConfig> variableAnchors) {
            this.variableAnchors = variableAnchors != null ? new ArrayList<>(variableAnchors) : new ArrayList<>();
            return this;
        }

        public ViewAnnotationOptions build() {
            return new ViewAnnotationOptions(this);
        }
    }
}
