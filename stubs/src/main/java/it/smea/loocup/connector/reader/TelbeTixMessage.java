// Stand-in for the connector library's message type (it.smea.loocup), which no registry serves: the two enums the code uses.
package it.smea.loocup.connector.reader;

public class TelbeTixMessage {
    public enum Gravity { INFO }

    public enum Mode { HH }
}
