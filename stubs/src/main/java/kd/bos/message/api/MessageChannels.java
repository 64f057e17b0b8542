// Stand-in for the platform class kd.bos.message.api.MessageChannels: message channels; MC is the message centre.
package kd.bos.message.api;

public enum MessageChannels {
    MC("mc");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
