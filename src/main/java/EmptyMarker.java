final class EmptyMarker {}
