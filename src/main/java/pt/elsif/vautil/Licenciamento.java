package pt.elsif.vautil;

// Only the type of an unused field in WMenu (licensing); it has no members.
public class Licenciamento {
}
