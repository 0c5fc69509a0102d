package json;

/** What a request to the activation server gives: a response, or the state it failed with. */
public interface ResponseBuilder {}
