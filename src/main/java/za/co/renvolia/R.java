package za.co.renvolia;

public final class R {
    private R() {
    }
}
